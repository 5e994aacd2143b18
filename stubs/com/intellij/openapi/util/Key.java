// Stand-in for the IDE platform's Key: a typed, named key of values kept by a UserDataHolder.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Key<T> {
  private final String name;

  public Key(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public static <T> Key<T> create(@NotNull String name) {
    return new Key<T>(name);
  }

  @Nullable
  public T get(@Nullable UserDataHolder holder) {
    return holder == null ? null : holder.getUserData(this);
  }

  public void set(@NotNull UserDataHolder holder, @Nullable T value) {
    holder.putUserData(this, value);
  }

  @Override
  public String toString() {
    return name;
  }
}
