package org.jetbrains.v8.protocol;

import org.jetbrains.debugger.values.ValueType;

/**
 * A property or a value: a primitive (type, value) when objectId is -1, else the object of that id;
 * getter and setter are the ids of accessor functions (-1: none).
 */
public interface PropertyDescriptor {
  String name();

  ValueType type();

  /**
   * When null, the value's text is its type name in lower case, e.g. "undefined".
   */
  String value();

  int objectId();

  int getter();

  int setter();
}
