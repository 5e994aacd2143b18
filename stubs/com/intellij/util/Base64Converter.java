// Stand-in for the IDE platform's Base64Converter: Base64 of UTF-8 text.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Converter {
  @NotNull
  public static String encode(@NotNull String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Throws IllegalArgumentException for text that is not Base64.
   */
  @NotNull
  public static String decode(@NotNull String s) {
    return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
  }
}
