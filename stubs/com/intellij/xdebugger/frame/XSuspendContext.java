// Stand-in for the IDE's XSuspendContext: what a debug process hands the session when it stops.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.Nullable;

public abstract class XSuspendContext {
  @Nullable
  public XExecutionStack getActiveExecutionStack() {
    return null;
  }
}
