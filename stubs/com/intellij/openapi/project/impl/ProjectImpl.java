// Implementation of the Project stand-in: a named project, disposed when closed.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;

public class ProjectImpl implements Project, Disposable {
  private final String name;
  private volatile boolean disposed;

  public ProjectImpl(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Condition<?> getDisposed() {
    return new Condition<Object>() {
      @Override
      public boolean value(Object o) {
        return disposed;
      }
    };
  }

  @Override
  public void dispose() {
    // Only sets the flag; disposing a project in the IDE also releases its components.
    disposed = true;
  }
}
