// Stand-in for the IDE's Executor: how a run configuration is started (the Run and Debug executors).
package com.intellij.execution;

public enum Executor {
  RUN, DEBUG
}
