// Stand-in for the IDE platform's Function: maps a value to another.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
