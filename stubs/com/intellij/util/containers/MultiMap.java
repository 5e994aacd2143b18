// Stand-in for the IDE platform's MultiMap: several values per key, in the order they were put.
// Not thread-safe.
package com.intellij.util.containers;

import com.intellij.util.SmartList;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> map = new HashMap<K, Collection<V>>();

  @NotNull
  public static <K, V> MultiMap<K, V> createSmartList() {
    return new MultiMap<K, V>();
  }

  /**
   * The key's values (live), or an empty collection when it has none.
   */
  @NotNull
  public Collection<V> get(K key) {
    Collection<V> values = map.get(key);
    return values == null ? Collections.<V>emptyList() : values;
  }

  public void putValue(K key, V value) {
    Collection<V> values = map.get(key);
    if (values == null) {
      values = new SmartList<V>();
      map.put(key, values);
    }
    values.add(value);
  }

  /**
   * Removes one value; the key goes with its last value. True when the value was there.
   */
  public boolean remove(K key, V value) {
    Collection<V> values = map.get(key);
    if (values == null || !values.remove(value)) {
      return false;
    }
    if (values.isEmpty()) {
      map.remove(key);
    }
    return true;
  }

  public boolean containsKey(K key) {
    return map.containsKey(key);
  }

  public void clear() {
    map.clear();
  }
}
