package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.Nullable;

public interface RemoteObjectValue {
  /**
   * object, function, undefined, string, number, boolean, symbol or bigint.
   */
  String type();

  /**
   * For objects: array, null, node, regexp, date, error...
   */
  @Nullable
  String subtype();

  /**
   * For objects, the name used to match exception breakpoints, such as TypeError in the tests.
   */
  @Nullable
  String className();

  /**
   * A primitive's value, or an object's sent by value: String, Double, Boolean, Map or List.
   */
  @Nullable
  Object value();

  /**
   * The display text, shown when an object is not sent by value.
   */
  @Nullable
  String description();

  /**
   * Null for a primitive.
   */
  @Nullable
  String objectId();
}
