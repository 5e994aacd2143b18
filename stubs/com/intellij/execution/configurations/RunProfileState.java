// Stand-in for the IDE's RunProfileState: what a run of a configuration starts.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;

public interface RunProfileState {
  ExecutionResult execute(Executor executor) throws ExecutionException;
}
