// Stand-in for the IDE platform's CharPercentEscaper: percent-encoding of URL characters.
package org.jetbrains.io;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.StandardCharsets;

public class CharPercentEscaper {
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * True for the characters a URL never escapes: ASCII letters and digits and "-._~".
   */
  public static boolean isSafe(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~';
  }

  /**
   * Appends each UTF-8 byte of the code point as %XX.
   */
  public static void escape(int codePoint, @NotNull StringBuilder out) {
    for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
      out.append('%').append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
    }
  }
}
