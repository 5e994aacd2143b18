// Stand-in for the IDE's ExecutionResult: the console and process of a started run.
// DefaultExecutionResult is the implementation.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import org.jetbrains.annotations.Nullable;

public interface ExecutionResult {
  @Nullable
  ExecutionConsole getExecutionConsole();

  @Nullable
  ProcessHandler getProcessHandler();
}
