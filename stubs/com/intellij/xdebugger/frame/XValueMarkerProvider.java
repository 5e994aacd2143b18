// Stand-in for the IDE's XValueMarkerProvider: marks values so the views can label them.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.Nullable;

public abstract class XValueMarkerProvider<V extends XValue, M> {
  /**
   * Unused here; the IDE's returns it from getValueClass.
   */
  private final Class<V> valueClass;

  protected XValueMarkerProvider(Class<V> valueClass) {
    this.valueClass = valueClass;
  }

  public abstract boolean canMark(V value);

  public abstract M markValue(V value);

  @Nullable
  public abstract M getMarker(V value);

  public abstract void unmarkValue(V value, M marker);
}
