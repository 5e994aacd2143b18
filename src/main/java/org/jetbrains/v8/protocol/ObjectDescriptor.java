package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.ValueType;

import java.util.List;

/**
 * An object (or a long string) of the support script's replies, known by its id.
 */
public interface ObjectDescriptor {
  int id();

  /**
   * May be null; V8ValueManager then takes the object as OBJECT.
   */
  ValueType type();

  @Nullable
  String className();

  /**
   * A string's (maybe cut) text.
   */
  @Nullable
  String description();

  /**
   * A string's whole length.
   */
  int length();

  /**
   * Properties sent along, if any.
   */
  @Nullable
  List<PropertyDescriptor> properties();
}
