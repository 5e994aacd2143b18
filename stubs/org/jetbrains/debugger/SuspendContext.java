// Stand-in for the script debugger's SuspendContext: the state of a paused VM.
package org.jetbrains.debugger;

import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface SuspendContext {
  @NotNull
  SuspendState getState();

  @Nullable
  Script getScript();

  @Nullable
  ExceptionData getExceptionData();

  @Nullable
  CallFrame getTopFrame();

  /**
   * All frames, the top one first.
   */
  @NotNull
  AsyncResult<CallFrame[]> getCallFrames();

  @NotNull
  List<Breakpoint> getBreakpointsHit();

  @NotNull
  ValueManager getValueManager();

  @NotNull
  Vm getVm();
}
