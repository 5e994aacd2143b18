// Stand-in for the script debugger's SuspendContextBase: a pause is an exception pause when it has
// exception data.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public abstract class SuspendContextBase implements SuspendContext {
  private final boolean explicitPaused;
  protected ExceptionData exceptionData;

  protected SuspendContextBase(boolean explicitPaused) {
    this.explicitPaused = explicitPaused;
  }

  /**
   * True when the pause came from a suspend request rather than from the script.
   */
  public boolean isExplicitPaused() {
    return explicitPaused;
  }

  @NotNull
  @Override
  public SuspendState getState() {
    return exceptionData == null ? SuspendState.NORMAL : SuspendState.EXCEPTION;
  }

  @Nullable
  @Override
  public Script getScript() {
    CallFrame topFrame = getTopFrame();
    return topFrame == null ? null : topFrame.getScript();
  }

  @Nullable
  @Override
  public ExceptionData getExceptionData() {
    return exceptionData;
  }

  @NotNull
  @Override
  public List<Breakpoint> getBreakpointsHit() {
    return Collections.emptyList();
  }
}
