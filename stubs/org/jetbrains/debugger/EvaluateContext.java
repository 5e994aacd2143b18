// Stand-in for the script debugger's EvaluateContext: evaluates expressions in a frame or globally.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

import java.util.Map;

public interface EvaluateContext {
  @NotNull
  AsyncResult<Value> evaluate(@NotNull String expression);

  /**
   * additionalContext names values the expression may refer to.
   */
  @NotNull
  AsyncResult<Value> evaluate(@NotNull String expression, @Nullable Map<String, EvaluateContextAdditionalParameter> additionalContext);

  /**
   * A context whose values are kept apart under the given name until released.
   */
  @NotNull
  EvaluateContext withValueManager(@NotNull String name);

  void releaseObjects();

  /**
   * Clears the value caches once callback is done, so views show the changed values.
   */
  @NotNull
  ActionCallback refreshOnDone(@NotNull ActionCallback callback);
}
