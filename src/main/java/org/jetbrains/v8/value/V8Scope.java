/*
 * Represents one scope, named by its host and its index, and loads that scope's variables through
 * the V8 debugger protocol. loadVariables takes one of two paths. With the debugger extension, it
 * gets a scope object id, stores the objects that come back and reads that object's properties.
 * Without it, it sends a plain scope message and registers every referenced handle. It then reads
 * the properties of the scope object's super for with and global scopes, and of the scope object
 * itself for the other types. setValue sends an assignment and then clears the value caches if the
 * suspend context it captured is still current.
 */
package org.jetbrains.v8.value;

import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.ObjectValueHandle;
import org.chromium.sdk.internal.v8native.protocol.input.ScopeBody;
import org.chromium.sdk.internal.v8native.protocol.input.SomeHandle;
import org.chromium.sdk.internal.v8native.protocol.output.ScopeHost;
import org.chromium.sdk.internal.v8native.protocol.output.ScopeMessage;
import org.chromium.sdk.internal.v8native.protocol.output.SetVariableValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DeclarativeScope;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.ValueModifierUtil;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.v8.V8EvaluateContext;
import org.jetbrains.v8.V8EvaluateContextValue;
import org.jetbrains.v8.V8SuspendContext;
import org.jetbrains.v8.protocol.GetScopeObject;
import org.jetbrains.v8.protocol.GetScopeObjectResult;
import org.jetbrains.v8.protocol.ScopeDescriptor;
import org.jetbrains.v8.protocol.V8ProtocolUtil;

public class V8Scope extends DeclarativeScope<V8ValueManager> implements ValueModifier, V8EvaluateContextValue {
  /**
   * Indexed by the protocol's numeric scope type code: 0 is global, 1 local, 2 with, 3 closure and
   * 4 catch.
   */
  private static final Scope.Type[] CODE_TO_TYPE = { Scope.Type.GLOBAL, Scope.Type.LOCAL, Scope.Type.WITH, Scope.Type.CLOSURE, Scope.Type.CATCH };

  private final ScopeHost host;
  private final int scopeIndex;

  /**
   * Set only in the extension path's response callback and read by writeEvaluateContext, possibly
   * on another thread, so it is volatile. It stays 0 until that path completes.
   */
  private volatile int scopeObjectId;

  public V8Scope(@NotNull ScopeHost host, @NotNull ScopeDescriptor scopeRef, @NotNull V8ValueManager valueManager) {
    this(host, convertType(scopeRef.type()), scopeRef.index(), valueManager);
  }

  public V8Scope(@NotNull ScopeHost host, @NotNull Type type, int scopeIndex, @NotNull V8ValueManager valueManager) {
    super(type, null, valueManager);

    this.host = host;
    this.scopeIndex = scopeIndex;
  }

  private static Type convertType(int typeCode) {
    // Only the upper bound is checked, so a code of 7 against five entries gives UNKNOWN.
    if (typeCode >= CODE_TO_TYPE.length) {
      return Scope.Type.UNKNOWN;
    }

    //noinspection ConstantConditions
    return CODE_TO_TYPE[typeCode];
  }

  @NotNull
  private AsyncResult<ObjectValueHandle> loadScopeFields(final int scopeIndex, @NotNull ScopeHost host) {
    // When the value manager is obsolete, no message is sent and the result is rejected at once.
    if (valueManager.isObsolete()) {
      return AsyncResult.rejected();
    }

    return ((V8ValueManager)valueManager).getVm().getCommandProcessor().send(new ScopeMessage(scopeIndex, host), new Function<ScopeBody, ObjectValueHandle>() {
      @Override
      public ObjectValueHandle fun(ScopeBody result) {
        ObjectValueHandle scopeObject = null;
        //noinspection ConstantConditions
        for (SomeHandle handle : ((V8ValueManager)valueManager).getVm().getCommandProcessor().lastSuccessResponse().refs()) {
          Value value = ((V8ValueManager)valueManager).addHandleFromRefs(handle);
          if (handle.handle() == result.object().ref()) {
            assert value != null;
            //noinspection ConstantConditions
            scopeObject = ((V8Object)value).valueHandle.asObject();
          }
        }
        return scopeObject;
      }
    });
  }

  protected void loadVariables(@NotNull final AsyncResult<List<? extends Variable>> result) {
    if (valueManager.rejectIfObsolete(result)) {
      return;
    }

    // On the extension path the request is first written against the host. If that write fails,
    // the result is rejected with the exception's message and nothing is sent.
    if (((V8ValueManager)valueManager).getVm().hasJbDebuggerSupport()) {
      GetScopeObject request = new GetScopeObject(scopeIndex);
      try {
        host.writeScopeRequest(request.writer);
      }
      catch (IOException e) {
        result.reject(e.getMessage());
        return;
      }

      //noinspection ConstantConditions
      ((V8ValueManager)valueManager).getVm().getCommandProcessor().send(result, request, new PairConsumer<GetScopeObjectResult, AsyncResult<List<? extends Variable>>>() {
        @Override
        public void consume(final GetScopeObjectResult result, final AsyncResult<List<? extends Variable>> mainResult) {
          // Obsolescence is checked again here because the suspend context may have become
          // obsolete while the request was in flight.
          if (valueManager.rejectIfObsolete(mainResult)) {
            return;
          }

          ((V8ValueManager)valueManager).store(result.objects());
          scopeObjectId = result.id();
          ((V8ValueManager)valueManager).getOrLoadValue(result.id()).doWhenDone(new Consumer<Value>() {
            @Override
            public void consume(Value value) {
              loadScopeObjectProperties((ObjectValue)value, mainResult);
            }
          }).notifyWhenRejected(mainResult);
        }
      });
    }
    else {
      AsyncResult<ObjectValueHandle> scopeFieldsResult = loadScopeFields(scopeIndex, host);
      // For with and global scopes, the variables are the properties of the object behind the
      // scope object's super handle, not those of the scope object itself.
      if (getType() == Scope.Type.WITH || getType() == Scope.Type.GLOBAL) {
        scopeFieldsResult.subResult(new Function<ObjectValueHandle, ObjectValue>() {
          @Override
          public ObjectValue fun(ObjectValueHandle handle) {
            //noinspection ConstantConditions
            return (ObjectValue)((V8ValueManager)valueManager).createValue(handle.getSuper());
          }
        }).doWhenDone(new Consumer<ObjectValue>() {
          @Override
          public void consume(ObjectValue value) {
            loadScopeObjectProperties(value, result);
          }
        }).notifyWhenRejected(result);
      }
      else {
        scopeFieldsResult.doWhenDone(new Consumer<ObjectValueHandle>() {
          @Override
          public void consume(ObjectValueHandle handle) {
            // loadScopeFields yields null when no ref matched the scope object, and that case is
            // reported as an empty variable list.
            if (handle == null) {
              result.setDone(Collections.<Variable>emptyList());
              return;
            }

            final List<PropertyItem> propertyRefs = V8ProtocolUtil.extractObjectProperties(handle);
            ((V8ValueManager)valueManager).getOrLoadValueFromRefs(propertyRefs).subResult(result, new Function<Value[], List<? extends Variable>>() {
              @Override
              public List<? extends Variable> fun(Value[] mirrors) {
                updateCacheStamp();

                Variable[] properties = new Variable[mirrors.length];
                for (int i = 0; i < mirrors.length; i++) {
                  //noinspection ConstantConditions
                  properties[i] = new VariableImpl(propertyRefs.get(i).getName(), mirrors[i], ((V8ValueManager)valueManager).getVm().checkValueModifier(V8Scope.this));
                }
                return Arrays.asList(properties);
              }
            });
          }
        }).notifyWhenRejected(result);
      }
    }
  }

  public ActionCallback setValue(@NotNull Variable variable, String newValue, @NotNull EvaluateContext evaluateContext) {
    // The string form is delegated to ValueModifierUtil, which receives this scope as the
    // modifier.
    return ValueModifierUtil.setValue(variable, newValue, evaluateContext, this);
  }

  public ActionCallback setValue(@NotNull Variable variable, @NotNull Value newValue, @NotNull EvaluateContext evaluateContext) {
    // The suspend context is captured before sending, so the completion callback can tell whether
    // it is still current. An absent context breaks the assertion.
    final V8SuspendContext context = ((V8ValueManager)valueManager).getVm().getSuspendContextManager().getContext();
    assert context != null;

    SetVariableValue message = new SetVariableValue(scopeIndex, host, variable.getName());
    try {
      V8EvaluateContext.writeEvaluateContext(message.writer, newValue);
      // The message object is closed only after the new value is written into it. An IOException
      // here is rethrown unchecked instead of being returned as a rejected callback.
      message.writer.endObject();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    //noinspection ConstantConditions
    return ((V8ValueManager)valueManager).getVm().getCommandProcessor().send(message).doWhenDone(new Runnable() {
      @Override
      public void run() {
        // Caches are cleared only while the captured context is not obsolete, because values
        // cached before the assignment may no longer match.
        if (!((V8ValueManager)valueManager).getVm().getSuspendContextManager().isContextObsolete(context)) {
          context.getValueManager().clearCaches();
        }
      }
    });
  }

  @Override
  public void writeEvaluateContext(@NotNull JsonWriter writer) throws IOException {
    // Writes the scope object id from the extension path, or 0 if loadVariables has not set it.
    writer.name("handle").value(scopeObjectId);
  }

  @NotNull
  @Override
  public AsyncResult<Value> evaluateGet(@NotNull Variable variable, @NotNull EvaluateContext evaluateContext) {
    // Delegates to ValueModifierUtil, with this scope as the value whose handle the evaluation
    // refers to.
    return ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "host");
  }
}
