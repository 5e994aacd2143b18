// Stand-in for the script debugger's Breakpoint: a breakpoint set in the VM.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Breakpoint {
  @NotNull
  BreakpointTarget getTarget();

  /**
   * Counted from 0.
   */
  int getLine();

  int getColumn();

  @Nullable
  String getCondition();

  void setCondition(@Nullable String condition);

  boolean isEnabled();

  @NotNull
  Breakpoint enabled(boolean enabled);

  /**
   * Sends the changes made to this breakpoint to the VM.
   */
  @NotNull
  ActionCallback flush();

  boolean isResolved();

  /**
   * False when the VM put the breakpoint on another line than the one asked for.
   */
  boolean isActualLineCorrect();

  interface TargetExtendedVisitor<R> {
    R visitFunction(@NotNull String expression);

    R visitScriptName(@NotNull String scriptName);

    R visitScript(@NotNull Script script);

    R visitUnknown(@NotNull BreakpointTarget target);

    R visitRegExp(@NotNull String regExp);
  }
}
