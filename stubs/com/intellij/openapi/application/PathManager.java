// Stand-in for the IDE platform's PathManager: where the IDE's bundled plug-ins are installed.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class PathManager {
  /**
   * The system property "preinstalled.plugins.path", else "plugins" under the
   * "home.path" property (default: the current directory).
   */
  @NotNull
  public static String getPreInstalledPluginsPath() {
    String path = System.getProperty("preinstalled.plugins.path");
    return path != null ? path : new File(System.getProperty("home.path", "."), "plugins").getPath();
  }
}
