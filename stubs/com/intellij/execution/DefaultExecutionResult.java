// Implementation of the ExecutionResult stand-in.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import org.jetbrains.annotations.Nullable;

public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole console;
  private final ProcessHandler processHandler;

  public DefaultExecutionResult(@Nullable ExecutionConsole console, @Nullable ProcessHandler processHandler) {
    this.console = console;
    this.processHandler = processHandler;
  }

  @Nullable
  @Override
  public ExecutionConsole getExecutionConsole() {
    return console;
  }

  @Nullable
  @Override
  public ProcessHandler getProcessHandler() {
    return processHandler;
  }
}
