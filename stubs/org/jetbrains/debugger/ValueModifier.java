// Stand-in for the script debugger's ValueModifier: sets and reads a variable's value in the VM.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.Value;

public interface ValueModifier {
  /**
   * newValue is an expression, evaluated in evaluateContext.
   */
  ActionCallback setValue(@NotNull Variable variable, String newValue, @NotNull EvaluateContext evaluateContext);

  ActionCallback setValue(@NotNull Variable variable, @NotNull Value newValue, @NotNull EvaluateContext evaluateContext);

  /**
   * Reads the variable's current value from the VM.
   */
  @NotNull
  AsyncResult<Value> evaluateGet(@NotNull Variable variable, @NotNull EvaluateContext evaluateContext);
}
