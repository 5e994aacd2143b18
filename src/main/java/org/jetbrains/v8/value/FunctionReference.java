/*
 * Represents a function in the debugged VM whose source position and scopes come from a
 * FunctionDescriptor fetched lazily. resolve() goes through a static loader that sends a
 * GetFunction command for this object's ref, stores the response's descriptor on the instance and
 * completes with the instance itself. getScriptId, getOpenParenLine, getOpenParenColumn and
 * getScopes all read that descriptor, so resolve must have completed before they are called; until
 * then the field is null.
 */
package org.jetbrains.v8.value;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoaderManager;
import com.intellij.util.Function;
import com.intellij.util.ThreeState;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.protocol.FunctionDescriptor;
import org.jetbrains.v8.protocol.GetFunction;
import org.jetbrains.v8.protocol.GetFunctionResult;
import org.jetbrains.v8.protocol.ObjectDescriptor;
import org.jetbrains.v8.protocol.ScopeDescriptor;

public class FunctionReference extends ObjectReference implements FunctionValue {
  private static final AsyncValueLoaderManager<FunctionReference, FunctionValue> FUNCTION_DETAILS_LOADER = new AsyncValueLoaderManager<FunctionReference, FunctionValue>(FunctionReference.class) {
    @Override
    public void load(@NotNull final FunctionReference function, @NotNull final AsyncResult<FunctionValue> result) {
      ((V8ValueManager)function.valueManager).getVm().getCommandProcessor().send(result, new GetFunction(function.getRef()), new Function<GetFunctionResult, FunctionValue>() {
        @Override
        public FunctionReference fun(GetFunctionResult response) {
          // The descriptor is saved before the instance is returned, so anyone notified of
          // completion can read the position and scopes.
          function.functionDescriptor = response.fun();
          return function;
        }
      });
    }
  };

  private volatile AsyncResult<FunctionValue> resolvedFunction;

  private FunctionDescriptor functionDescriptor;

  public FunctionReference(@NotNull ObjectDescriptor descriptor, @NotNull V8ValueManager valueManager) {
    super(ValueType.FUNCTION, descriptor, valueManager);
  }

  public int getScriptId() {
    return functionDescriptor.scriptId();
  }

  @NotNull
  @Override
  public AsyncResult<FunctionValue> resolve() {
    //noinspection ConstantConditions
    return FUNCTION_DETAILS_LOADER.get(this);
  }

  @Override
  public int getOpenParenLine() {
    return functionDescriptor.line();
  }

  @Override
  public int getOpenParenColumn() {
    return functionDescriptor.column();
  }

  @Nullable
  @Override
  public Scope[] getScopes() {
    // An empty scope list gives null rather than an empty array.
    List<ScopeDescriptor> rawScopes = functionDescriptor.scopes();
    if (rawScopes.isEmpty()) {
      return null;
    }

    Scope[] result = new V8Scope[rawScopes.size()];
    for (int i = 0, size = rawScopes.size(); i < size; i++) {
      // Each scope gets this function as owner and the same value manager.
      result[i] = new V8Scope(this, rawScopes.get(i), (V8ValueManager)valueManager);
    }
    return result;
  }

  @NotNull
  @Override
  public ThreeState hasScopes() {
    // The answer is UNSURE whether or not the descriptor has been loaded.
    return ThreeState.UNSURE;
  }
}
