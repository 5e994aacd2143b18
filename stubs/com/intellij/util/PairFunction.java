// Stand-in for the IDE platform's PairFunction: maps two values to a result.
package com.intellij.util;

public interface PairFunction<A, B, R> {
  R fun(A a, B b);
}
