// Stand-in for the IDE's ProcessEvent: output text or the exit code of a process.
package com.intellij.execution.process;

import org.jetbrains.annotations.Nullable;

public class ProcessEvent {
  private final String text;
  private final int exitCode;

  public ProcessEvent(@Nullable String text, int exitCode) {
    this.text = text;
    this.exitCode = exitCode;
  }

  @Nullable
  public String getText() {
    return text;
  }

  public int getExitCode() {
    return exitCode;
  }
}
