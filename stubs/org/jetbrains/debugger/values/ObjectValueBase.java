// Stand-in for the script debugger's ObjectValueBase: an object whose properties are loaded once
// and kept until its value manager's caches are cleared.
package org.jetbrains.debugger.values;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ValueManager;
import org.jetbrains.debugger.Variable;

import java.util.List;

public abstract class ObjectValueBase<VALUE_MANAGER extends ValueManager> extends ValueBase implements ObjectValue {
  protected final ValueManager valueManager;
  private volatile AsyncResult<List<Variable>> properties;
  private volatile int cacheStamp = -1;

  protected ObjectValueBase(@NotNull ValueType type, @NotNull VALUE_MANAGER valueManager) {
    super(type);
    this.valueManager = valueManager;
  }

  protected abstract void loadProperties(@NotNull AsyncResult<List<Variable>> result);

  @NotNull
  @Override
  public AsyncResult<List<Variable>> getProperties() {
    AsyncResult<List<Variable>> result = properties;
    if (result != null && !result.isRejected() && cacheStamp == valueManager.getCacheStamp()) {
      return result;
    }
    result = new AsyncResult<List<Variable>>();
    properties = result;
    cacheStamp = valueManager.getCacheStamp();
    loadProperties(result);
    return result;
  }

  public void updateCacheStamp() {
    cacheStamp = valueManager.getCacheStamp();
  }

  @Nullable
  @Override
  public String getClassName() {
    return null;
  }

  @NotNull
  @Override
  public ActionCallback getIndexedProperties(int from, int to, int bucketThreshold, @NotNull IndexedVariablesConsumer consumer, @Nullable ValueType componentType) {
    return ActionCallback.REJECTED;
  }
}
