// Stand-in for the IDE's ProcessAdapter: a process listener with empty methods.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public abstract class ProcessAdapter {
  public void onTextAvailable(ProcessEvent event, Key outputType) {
  }

  public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
  }

  public void processTerminated(ProcessEvent event) {
  }
}
