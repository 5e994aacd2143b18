// Stand-in for the IDE platform's ContainerUtil: the collection helpers the plug-in calls.
package com.intellij.util.containers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ContainerUtil {
  @NotNull
  public static <V> ConcurrentIntObjectMap<V> createConcurrentIntObjectMap() {
    return new ConcurrentIntObjectHashMap<V>();
  }

  /**
   * Its views may be iterated while it changes.
   */
  @NotNull
  public static <K, V> ConcurrentMap<K, V> newConcurrentMap() {
    return new ConcurrentHashMap<K, V>();
  }

  // until parent is disposed
  public static <T> void add(final T element, final Collection<T> result, Disposable parent) {
    result.add(element);
    Disposer.register(parent, new Disposable() {
      @Override
      public void dispose() {
        result.remove(element);
      }
    });
  }

  public static boolean isEmpty(@Nullable Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Null for an empty list.
   */
  @Nullable
  public static <T> List<T> nullize(@Nullable List<T> list) {
    return list == null || list.isEmpty() ? null : list;
  }

  @Nullable
  public static <T> T getFirstItem(@Nullable Collection<T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  /**
   * The index of the element that is the very object, or -1.
   */
  public static <T> int indexOfIdentity(@NotNull List<T> list, T element) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == element) {
        return i;
      }
    }
    return -1;
  }
}
