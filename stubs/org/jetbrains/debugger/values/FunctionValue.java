// Stand-in for the script debugger's FunctionValue: a function of the VM.
package org.jetbrains.debugger.values;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Scope;

public interface FunctionValue extends ObjectValue {
  /**
   * The function with its position and scopes loaded.
   */
  @NotNull
  AsyncResult<FunctionValue> resolve();

  /**
   * Counted from 0; -1 when not known.
   */
  int getOpenParenLine();

  int getOpenParenColumn();

  @Nullable
  Scope[] getScopes();

  @NotNull
  ThreeState hasScopes();
}
