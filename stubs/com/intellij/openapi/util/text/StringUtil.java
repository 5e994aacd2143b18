// Stand-in for the IDE platform's StringUtil: the string helpers the plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtil {
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean equals(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == null || s2 == null) {
      return s1 == s2;
    }
    if (s1.length() != s2.length()) {
      return false;
    }
    for (int i = 0; i < s1.length(); i++) {
      if (s1.charAt(i) != s2.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  public static boolean containsChar(@NotNull String s, char c) {
    return s.indexOf(c) >= 0;
  }

  public static int parseInt(@Nullable String s, int defaultValue) {
    if (s == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Compares versions part by part ("." "-" "_" separate parts), numeric parts as numbers, others
   * as text; a missing part counts as 0 ("3.16" equals "3.16.0"); null is older than any version.
   */
  public static int compareVersionNumbers(@Nullable String v1, @Nullable String v2) {
    if (v1 == null || v2 == null) {
      return v1 == null ? (v2 == null ? 0 : -1) : 1;
    }
    String[] parts1 = v1.split("[._\\-]");
    String[] parts2 = v2.split("[._\\-]");
    for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
      String part1 = i < parts1.length ? parts1[i] : "0";
      String part2 = i < parts2.length ? parts2[i] : "0";
      int result;
      if (part1.matches("\\d+") && part2.matches("\\d+")) {
        result = new java.math.BigInteger(part1).compareTo(new java.math.BigInteger(part2));
      }
      else {
        result = part1.compareTo(part2);
      }
      if (result != 0) {
        return result < 0 ? -1 : 1;
      }
    }
    return 0;
  }
}
