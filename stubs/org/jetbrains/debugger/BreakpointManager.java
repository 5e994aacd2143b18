// Stand-in for the script debugger's BreakpointManager: the VM's breakpoints.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventListener;

public interface BreakpointManager {
  /**
   * line and column are counted from 0; column -1 means any.
   */
  @NotNull
  Breakpoint setBreakpoint(@NotNull BreakpointTarget target, int line, int column, @Nullable String condition, int ignoreCount, boolean enabled);

  @NotNull
  ActionCallback remove(@NotNull Breakpoint breakpoint);

  @NotNull
  ActionCallback removeAll();

  @NotNull
  Iterable<Breakpoint> getBreakpoints();

  void addBreakpointListener(@NotNull BreakpointListener listener);

  /**
   * Null when the VM cannot set breakpoints by regular expression.
   */
  @Nullable
  ScriptRegExpSupport getScriptRegExpSupport();

  interface BreakpointListener extends EventListener {
    void resolved(@NotNull Breakpoint breakpoint);

    void errorOccurred(@NotNull Breakpoint breakpoint, @Nullable String errorMessage);
  }
}
