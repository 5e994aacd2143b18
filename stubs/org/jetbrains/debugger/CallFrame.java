// Stand-in for the script debugger's CallFrame: a frame of a suspended VM's stack.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface CallFrame {
  @NotNull
  List<Scope> getVariableScopes();

  @NotNull
  EvaluateContext getEvaluateContext();

  @Nullable
  Script getScript();

  @Nullable
  String getFunctionName();

  /**
   * Counted from 0.
   */
  int getLine();

  int getColumn();

  /**
   * Frames of the same function in the same script have equal objects.
   */
  Object getEqualityObject();
}
