package com.intellij.chromeConnector.debugger;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The markers of a stop, by the reference id of the value each marks.
 */
public class ValueMarkersRefIds {
  private final Map<String, Integer> markers = new HashMap<String, Integer>();

  public synchronized void addMarker(int marker, @Nullable String refId) {
    // One marker per ref id: a later marker for the same id replaces the earlier one.
    markers.put(refId, marker);
  }

  @Nullable
  public synchronized Integer getMarker(@NotNull String refId) {
    return markers.get(refId);
  }

  public synchronized void removeMarker(Integer marker) {
    // Removes a single entry with this marker; if several ids share it, the others stay.
    markers.values().remove(marker);
  }
}
