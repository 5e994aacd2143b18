// Stand-in for the IDE platform's CharArrayUtil: searching character sequences.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public class CharArrayUtil {
  /**
   * The first index at or after fromIndex where pattern occurs, or -1.
   */
  public static int indexOf(@NotNull CharSequence text, @NotNull String pattern, int fromIndex) {
    for (int i = Math.max(fromIndex, 0); i <= text.length() - pattern.length(); i++) {
      if (text.subSequence(i, i + pattern.length()).toString().equals(pattern)) {
        return i;
      }
    }
    return -1;
  }
}
