/*
 * Describes one property from a getProperties reply: its value or its getter and setter, and its
 * attribute flags.
 */
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.Nullable;

public interface PropertyDescriptor {
  String name();

  /**
   * Null for an accessor property.
   */
  @Nullable
  RemoteObjectValue value();

  boolean writable();

  @Nullable
  RemoteObjectValue get();

  @Nullable
  RemoteObjectValue set();

  boolean configurable();

  boolean enumerable();

  boolean wasThrown();
}
