// Stand-in for the script debugger's Vm: a debugged virtual machine with its managers.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

public interface Vm {
  @NotNull
  ScriptManager getScriptManager();

  @NotNull
  BreakpointManager getBreakpointManager();

  @NotNull
  SuspendContextManager getSuspendContextManager();

  /**
   * Evaluates in the global context.
   */
  @NotNull
  EvaluateContext getEvaluateContext();

  @NotNull
  DebugEventListener getDebugListener();

  @NotNull
  ActionCallback setBreakOnException(ExceptionCatchMode catchMode);

  /**
   * Detaches the debugger from the VM, which then runs on.
   */
  @NotNull
  ActionCallback detach();
}
