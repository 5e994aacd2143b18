/*
 * Wraps an object from V8's native protocol around its value handle, and turns the handle's
 * property refs into variables on demand through the value manager. The same handle number serves
 * as the object's reference when scopes are read or requested and when an expression is evaluated
 * in its context; each writer puts it under a different field name. The class name and the text
 * come straight from the handle.
 */
package org.jetbrains.v8.value;

import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Function;
import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.chromium.sdk.internal.v8native.protocol.output.ScopeHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.ObjectValueBase;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.V8EvaluateContextValue;
import org.jetbrains.v8.V8Vm;
import org.jetbrains.v8.protocol.V8ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An object of the VM, as V8 sends it (a value handle); its properties are refs to other handles.
 * Its variables are changed by evaluating an assignment to host.name.
 */
public class V8Object extends ObjectValueBase<V8ValueManager> implements ValueModifier, ScopeHost, V8EvaluateContextValue {
  @Nullable
  final ValueHandle valueHandle;

  public V8Object(@NotNull ValueType type, @Nullable ValueHandle valueHandle, @NotNull V8ValueManager valueManager) {
    super(type, valueManager);
    this.valueHandle = valueHandle;
  }

  @NotNull
  public V8Vm getVm() {
    return ((V8ValueManager)valueManager).getVm();
  }

  /**
   * The handle (from the support script: the id) of the object in the VM.
   */
  public int getRef() {
    //noinspection ConstantConditions
    return valueHandle.handle();
  }

  @Nullable
  @Override
  public String getClassName() {
    //noinspection ConstantConditions
    return valueHandle.className();
  }

  @Nullable
  @Override
  public String getValueString() {
    //noinspection ConstantConditions
    return valueHandle.text();
  }

  @Override
  protected void loadProperties(@NotNull AsyncResult<List<Variable>> result) {
    // Stops before any lookup is sent when rejectIfObsolete returns true.
    if (valueManager.rejectIfObsolete(result)) {
      return;
    }
    //noinspection ConstantConditions
    final List<PropertyItem> items = V8ProtocolUtil.extractObjectProperties(valueHandle.asObject());
    ((V8ValueManager)valueManager).getOrLoadValueFromRefs(items).subResult(result, new Function<Value[], List<Variable>>() {
      @Override
      public List<Variable> fun(Value[] values) {
        List<Variable> variables = new ArrayList<Variable>(values.length);
        for (int i = 0; i < values.length; i++) {
          variables.add(new VariableImpl(items.get(i).getName(), values[i], V8Object.this));
        }
        return variables;
      }
    });
  }

  @Override
  public void writeScope(@NotNull JsonWriter writer) throws IOException {
    // The handle number goes out as functionHandle here, as functionId for a scope request, and as
    // handle for an evaluation context.
    writer.name("functionHandle").value(getRef());
  }

  @Override
  public void writeScopeRequest(@NotNull JsonWriter writer) throws IOException {
    writer.name("functionId").value(getRef());
  }

  @Override
  public void writeEvaluateContext(@NotNull JsonWriter writer) throws IOException {
    writer.name("handle").value(getRef());
  }
}
