/*
 * Wraps a V8 function value handle as a debugger function value and exposes the handle's script
 * id, its source position and its list of scopes. The constructor takes the function view of the
 * handle once, and every getter reads from that view. getScopes turns each scope descriptor into a
 * V8Scope whose host is this function, and hasScopes gives its answer from the same list.
 */
package org.jetbrains.v8.value;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.FunctionValueHandle;
import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.protocol.ScopeDescriptor;

public final class V8Function extends V8Object implements FunctionValue {
  private final FunctionValueHandle functionValueHandle;

  public V8Function(@NotNull ValueHandle valueHandle, @NotNull V8ValueManager valueManager) {
    super(ValueType.FUNCTION, valueHandle, valueManager);

    // The getters below read only this function view of the handle, so it is taken once here.
    functionValueHandle = valueHandle.asObject().asFunction();
  }

  @NotNull
  @Override
  public AsyncResult<FunctionValue> resolve() {
    // A function value is already fully resolved, so the result completes at once with this
    // object.
    return AsyncResult.<FunctionValue>done(this);
  }

  public int getScriptId() {
    return functionValueHandle.scriptId();
  }

  public int getOpenParenLine() {
    return functionValueHandle.line();
  }

  public int getOpenParenColumn() {
    return functionValueHandle.column();
  }

  @Nullable
  public Scope[] getScopes() {
    List<ScopeDescriptor> rawScopes = functionValueHandle.scopes();
    // A null or empty scope list gives null rather than an empty array, and hasScopes answers NO
    // in the same case.
    if (ContainerUtil.isEmpty(rawScopes)) {
      return null;
    }

    Scope[] result = new V8Scope[rawScopes.size()];
    for (int i = 0, size = rawScopes.size(); i < size; i++) {
      //noinspection ConstantConditions
      result[i] = new V8Scope(this, rawScopes.get(i), (V8ValueManager)valueManager);
    }
    return result;
  }

  @NotNull
  public ThreeState hasScopes() {
    return ContainerUtil.isEmpty(functionValueHandle.scopes()) ? ThreeState.NO : ThreeState.YES;
  }
}
