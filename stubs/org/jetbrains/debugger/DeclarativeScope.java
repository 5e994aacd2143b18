// Stand-in for the script debugger's DeclarativeScope: a scope whose variables are loaded once and
// kept until its value manager's caches are cleared.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.ObjectValue;

import java.util.ArrayList;
import java.util.List;

public abstract class DeclarativeScope<VALUE_MANAGER extends ValueManager> implements Scope {
  private final Type type;
  @Nullable
  private final String className;
  protected final ValueManager valueManager;

  private volatile AsyncResult<List<Variable>> variables;
  private volatile int cacheStamp = -1;

  protected DeclarativeScope(@NotNull Type type, @Nullable String className, @NotNull VALUE_MANAGER valueManager) {
    this.type = type;
    this.className = className;
    this.valueManager = valueManager;
  }

  protected abstract void loadVariables(@NotNull AsyncResult<List<? extends Variable>> result);

  @NotNull
  @Override
  public Type getType() {
    return type;
  }

  @Nullable
  public String getClassName() {
    return className;
  }

  @NotNull
  @Override
  public AsyncResult<List<Variable>> getVariables() {
    AsyncResult<List<Variable>> result = variables;
    if (result != null && !result.isRejected() && cacheStamp == valueManager.getCacheStamp()) {
      return result;
    }
    result = new AsyncResult<List<Variable>>();
    variables = result;
    cacheStamp = valueManager.getCacheStamp();
    AsyncResult<List<? extends Variable>> loaded = new AsyncResult<List<? extends Variable>>();
    loaded.subResult(result, new Function<List<? extends Variable>, List<Variable>>() {
      @Override
      public List<Variable> fun(List<? extends Variable> list) {
        return new ArrayList<Variable>(list);
      }
    });
    loadVariables(loaded);
    return result;
  }

  public void updateCacheStamp() {
    cacheStamp = valueManager.getCacheStamp();
  }

  @NotNull
  @Override
  public ActionCallback clearCaches() {
    variables = null;
    return ActionCallback.DONE;
  }

  /**
   * The scope's variables are the properties of its scope object.
   */
  protected final void loadScopeObjectProperties(@NotNull ObjectValue value, @NotNull final AsyncResult<List<? extends Variable>> result) {
    if (valueManager.rejectIfObsolete(result)) {
      return;
    }
    value.getProperties().doWhenDone(new Consumer<List<Variable>>() {
      @Override
      public void consume(List<Variable> variables) {
        updateCacheStamp();
        result.setDone(variables);
      }
    }).notifyWhenRejected(result);
  }
}
