// Stand-in for the IDE platform's UriUtil: where a URL's parameters begin.
package com.intellij.util;

import com.google.common.base.CharMatcher;
import org.jetbrains.annotations.NotNull;

public class UriUtil {
  /**
   * The characters that start a URL's parameters: "?", "#" and ";".
   */
  public static final CharMatcher PARAM_CHAR_MATCHER = CharMatcher.anyOf("?#;");

  /**
   * The URL without its parameters: "a.js?v=1" gives "a.js".
   */
  @NotNull
  public static String trimParameters(@NotNull String url) {
    int index = PARAM_CHAR_MATCHER.indexIn(url);
    return index == -1 ? url : url.substring(0, index);
  }
}
