// Stand-in for the script debugger's ObjectValueBase: an object whose properties are loaded once
// and kept until its value manager's caches are cleared. It sets a property by evaluating an
// assignment to it, the object and the new value named in the evaluation's context.
package org.jetbrains.debugger.values;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ObjectValueBase<VALUE_MANAGER extends ValueManager> extends ValueBase implements ObjectValue, ValueModifier {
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

  @Override
  public ActionCallback setValue(@NotNull Variable variable, String newValue, @NotNull EvaluateContext evaluateContext) {
    return ValueModifierUtil.setValue(variable, newValue, evaluateContext, this);
  }

  @Override
  public ActionCallback setValue(@NotNull Variable variable, @NotNull Value newValue, @NotNull EvaluateContext evaluateContext) {
    StringBuilder expression = new StringBuilder("host");
    ValueModifierUtil.appendName(expression, variable.getName(), false);
    Map<String, EvaluateContextAdditionalParameter> context = new HashMap<String, EvaluateContextAdditionalParameter>();
    context.put("host", this);
    context.put("value", newValue);
    return evaluateContext.evaluate(expression.append(" = value").toString(), context);
  }

  @NotNull
  @Override
  public AsyncResult<Value> evaluateGet(@NotNull Variable variable, @NotNull EvaluateContext evaluateContext) {
    return ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "host");
  }
}
