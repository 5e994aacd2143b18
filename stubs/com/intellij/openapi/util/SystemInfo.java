// Stand-in for the IDE platform's SystemInfo: which operating system runs the IDE.
package com.intellij.openapi.util;

public class SystemInfo {
  public static final boolean isMac = SystemInfoRt.isMac;
  public static final boolean isUnix = !SystemInfoRt.isWindows;
  public static final boolean isFileSystemCaseSensitive = SystemInfoRt.isFileSystemCaseSensitive;
}
