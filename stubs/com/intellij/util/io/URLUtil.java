// Stand-in for the IDE platform's URLUtil: URL text helpers.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public class URLUtil {
  /**
   * A scheme of two or more characters, so that a Windows drive ("C:") is none.
   */
  private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]+:.*", Pattern.DOTALL);

  /**
   * True when the text starts with a scheme and a ':', as "http://h/a.js" or "about:blank".
   */
  public static boolean containsScheme(@NotNull String url) {
    return SCHEME.matcher(url).matches();
  }
}
