// Stand-in for the IDE's RunConfiguration: a named, runnable setting of a configuration type.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
  Project getProject();

  RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
