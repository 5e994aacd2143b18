// Stand-in for the IDE platform's ObjectUtils: null and type helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectUtils {
  public static <T> T chooseNotNull(@Nullable T first, T second) {
    return first != null ? first : second;
  }

  /**
   * The object as a T, or null when it is not one.
   */
  @Nullable
  public static <T> T tryCast(@Nullable Object object, @NotNull Class<T> aClass) {
    return aClass.isInstance(object) ? aClass.cast(object) : null;
  }
}
