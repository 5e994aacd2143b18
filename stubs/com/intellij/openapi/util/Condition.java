// Stand-in for the IDE platform's Condition: a predicate.
package com.intellij.openapi.util;

public interface Condition<T> {
  boolean value(T t);
}
