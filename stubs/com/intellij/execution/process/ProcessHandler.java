// Stand-in for the IDE's ProcessHandler: a running process and its listeners. startNotify() starts
// delivering the output; each listener hears processWillTerminate once, then processTerminated.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProcessHandler {
  private final List<ProcessAdapter> listeners = new CopyOnWriteArrayList<ProcessAdapter>();
  private final AtomicBoolean terminating = new AtomicBoolean();

  public void addProcessListener(ProcessAdapter listener) {
    listeners.add(listener);
  }

  /**
   * Abstract here; in the IDE, startNotify is concrete and tells listeners the process started.
   */
  public abstract void startNotify();

  public abstract void destroyProcess();

  public void notifyTextAvailable(String text, Key outputType) {
    ProcessEvent event = new ProcessEvent(text, 0);
    for (ProcessAdapter listener : listeners) {
      listener.onTextAvailable(event, outputType);
    }
  }

  protected void notifyProcessWillTerminate(boolean willBeDestroyed) {
    if (terminating.compareAndSet(false, true)) {
      ProcessEvent event = new ProcessEvent(null, 0);
      for (ProcessAdapter listener : listeners) {
        listener.processWillTerminate(event, willBeDestroyed);
      }
    }
  }

  protected void notifyProcessTerminated(int exitCode) {
    notifyProcessWillTerminate(false);
    ProcessEvent event = new ProcessEvent(null, exitCode);
    for (ProcessAdapter listener : listeners) {
      listener.processTerminated(event);
    }
  }
}
