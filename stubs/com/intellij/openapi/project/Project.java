// Stand-in for the IDE's Project: an open project. ProjectImpl is the implementation.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Condition;

public interface Project {
  String getName();

  /**
   * True once the project is closed.
   */
  Condition<?> getDisposed();
}
