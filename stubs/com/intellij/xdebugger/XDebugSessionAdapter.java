// Stand-in for the IDE's XDebugSessionAdapter: a debug session listener with empty methods.
package com.intellij.xdebugger;

public abstract class XDebugSessionAdapter {
  public void sessionPaused() {
  }

  public void sessionResumed() {
  }

  public void sessionStopped() {
  }

  public void stackFrameChanged() {
  }
}
