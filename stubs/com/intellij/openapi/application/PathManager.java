// Stand-in for the IDE platform's PathManager: where the IDE's bundled plug-ins are installed.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class PathManager {
  /**
   * The system property "idea.preinstalled.plugins.path", else "plugins" under the
   * "idea.home.path" property (default: the current directory).
   */
  @NotNull
  public static String getPreInstalledPluginsPath() {
    String path = System.getProperty("idea.preinstalled.plugins.path");
    return path != null ? path : new File(System.getProperty("idea.home.path", "."), "plugins").getPath();
  }
}
