// Stand-in for the IDE platform's NotNullLazyValue: a value computed on first use, then kept.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class NotNullLazyValue<T> {
  private volatile T value;

  @NotNull
  protected abstract T compute();

  @NotNull
  public T getValue() {
    T result = value;
    if (result == null) {
      synchronized (this) {
        result = value;
        if (result == null) {
          result = compute();
          value = result;
        }
      }
    }
    return result;
  }
}
