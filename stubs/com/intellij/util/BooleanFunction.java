// Stand-in for the IDE platform's BooleanFunction: a predicate.
package com.intellij.util;

public interface BooleanFunction<T> {
  boolean fun(T t);
}
