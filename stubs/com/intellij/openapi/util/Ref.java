// Stand-in for the IDE platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class Ref<T> {
  private T value;

  @NotNull
  public static <T> Ref<T> create() {
    return new Ref<T>();
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }
}
