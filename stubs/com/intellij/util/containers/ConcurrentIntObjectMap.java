// Stand-in for the IDE platform's ConcurrentIntObjectMap: a thread-safe map from int keys.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Enumeration;

public interface ConcurrentIntObjectMap<V> {
  @Nullable
  V get(int key);

  /**
   * Returns the previous value.
   */
  @Nullable
  V put(int key, @NotNull V value);

  /**
   * Atomic: puts the value only when the key has none, and returns the value it had.
   */
  @Nullable
  V putIfAbsent(int key, @NotNull V value);

  @Nullable
  V remove(int key);

  boolean containsKey(int key);

  /**
   * The values; tolerates changes made while it is read.
   */
  @NotNull
  Enumeration<V> elements();

  void clear();
}
