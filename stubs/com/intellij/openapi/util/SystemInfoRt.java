// Stand-in for the IDE platform's SystemInfoRt: facts about the running system, from os.name.
package com.intellij.openapi.util;

import java.util.Locale;

public class SystemInfoRt {
  static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  static final boolean isWindows = OS_NAME.startsWith("windows");
  static final boolean isMac = OS_NAME.startsWith("mac");

  /**
   * Windows and macOS file systems ignore case by default.
   */
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;
}
