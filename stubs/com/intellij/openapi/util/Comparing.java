// Stand-in for the IDE platform's Comparing: null-safe equality.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

public class Comparing {
  public static boolean equal(@Nullable Object a, @Nullable Object b) {
    return a == b || (a != null && a.equals(b));
  }
}
