// Stand-in for the IDE platform's PathUtilRt: path helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class PathUtilRt {
  /**
   * The part after the last '/' or '\': "/a/b.js" and "C:\a\b.js" give "b.js", "b.js" gives itself.
   */
  @NotNull
  public static String getFileName(@NotNull String path) {
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
}
