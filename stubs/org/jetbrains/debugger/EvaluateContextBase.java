// Stand-in for the script debugger's EvaluateContextBase.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.Value;

public abstract class EvaluateContextBase<VALUE_MANAGER extends ValueManager> implements EvaluateContext {
  private final VALUE_MANAGER valueManager;

  protected EvaluateContextBase(@NotNull VALUE_MANAGER valueManager) {
    this.valueManager = valueManager;
  }

  @NotNull
  public VALUE_MANAGER getValueManager() {
    return valueManager;
  }

  @NotNull
  @Override
  public AsyncResult<Value> evaluate(@NotNull String expression) {
    return evaluate(expression, null);
  }

  @NotNull
  @Override
  public EvaluateContext withValueManager(@NotNull String name) {
    return this;
  }

  @Override
  public void releaseObjects() {
  }

  @NotNull
  @Override
  public ActionCallback refreshOnDone(@NotNull ActionCallback callback) {
    return callback.doWhenDone(new Runnable() {
      @Override
      public void run() {
        valueManager.clearCaches();
      }
    });
  }
}
