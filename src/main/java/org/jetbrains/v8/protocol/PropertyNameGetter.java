package org.jetbrains.v8.protocol;

/**
 * Names the property item made from a bare ref.
 */
public enum PropertyNameGetter {
  /**
   * Used for the receiver, which comes as a bare ref without a property name.
   */
  THIS("this");

  final String name;

  PropertyNameGetter(String name) {
    this.name = name;
  }
}
