// Stand-in for the IDE platform's ConcurrentIntObjectMap implementation, over a
// ConcurrentHashMap.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

class ConcurrentIntObjectHashMap<V> implements ConcurrentIntObjectMap<V> {
  private final ConcurrentHashMap<Integer, V> map = new ConcurrentHashMap<Integer, V>();

  @Override
  public V get(int key) {
    return map.get(key);
  }

  @Override
  public V put(int key, @NotNull V value) {
    return map.put(key, value);
  }

  @Override
  public V putIfAbsent(int key, @NotNull V value) {
    return map.putIfAbsent(key, value);
  }

  @Override
  public V remove(int key) {
    return map.remove(key);
  }

  @Override
  public boolean containsKey(int key) {
    return map.containsKey(key);
  }

  @NotNull
  @Override
  public Enumeration<V> elements() {
    return Collections.enumeration(map.values());
  }

  @Override
  public void clear() {
    map.clear();
  }
}
