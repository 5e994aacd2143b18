/*
 * Represents one suspended V8 stack frame, built either from a backtrace FrameInfo or from a
 * FrameDescriptor. It creates the frame's scopes lazily from its scope descriptors and gives an
 * evaluate context that targets this frame's index. It resolves the frame's `this` receiver on
 * demand, either from an inline reference or with a GetFrameReceiver request through the VM's
 * command processor. Both receiver loaders first call rejectIfObsolete and stop if it returns
 * true. As a ScopeHost it writes its index into scope JSON.
 */
package org.jetbrains.v8;

import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoader;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.sdk.internal.v8native.protocol.input.FrameInfo;
import org.chromium.sdk.internal.v8native.protocol.input.FunctionInfo;
import org.chromium.sdk.internal.v8native.protocol.input.SomeRef;
import org.chromium.sdk.internal.v8native.protocol.output.ScopeHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrameBase;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.protocol.FrameDescriptor;
import org.jetbrains.v8.protocol.GetFrameReceiver;
import org.jetbrains.v8.protocol.GetFrameReceiverResult;
import org.jetbrains.v8.protocol.PropertyNameGetter;
import org.jetbrains.v8.protocol.ScopeDescriptor;
import org.jetbrains.v8.protocol.V8ProtocolUtil;
import org.jetbrains.v8.value.PropertyItem;
import org.jetbrains.v8.value.V8Scope;
import org.jetbrains.v8.value.V8ValueManager;

public class V8CallFrame extends CallFrameBase implements ScopeHost {
  @NotNull
  private static final AsyncResult<Variable> NULL_DONE = AsyncResult.done(null);

  private final int frameIndex;
  @NotNull
  private final V8EvaluateContext evaluateContext;

  @Nullable
  private final Script script;

  /**
   * Null only when there is no inline receiver reference and no descriptor that reports a
   * receiver.
   */
  private final AsyncValueLoader<Variable> receiverVariable;

  public V8CallFrame(@NotNull FrameInfo frameInfo, @NotNull V8SuspendContext context, @Nullable Script script, int line, int column) {
    // Passes the inline receiver reference and no descriptor, so the receiver is built from that
    // reference without a request.
    this(getFunctionName(frameInfo.func()), frameInfo.index(), frameInfo.scopes(), frameInfo.receiver(), context, script, line, column, null);
  }

  public V8CallFrame(@NotNull FrameDescriptor frameDescriptor, @NotNull V8SuspendContext context, @Nullable Script script) {
    // Passes no inline receiver, so a receiver is fetched with GetFrameReceiver only when the
    // descriptor's hasReceiver() is true.
    this(frameDescriptor.functionName(), frameDescriptor.index(), frameDescriptor.scopes(), null, context, script, frameDescriptor.line(), frameDescriptor.column(), frameDescriptor);
  }

  private V8CallFrame(@Nullable String functionName, final int frameIndex, @NotNull final List<ScopeDescriptor> scopeDescriptors,
                      @Nullable final SomeRef receiver, @NotNull final V8SuspendContext context, @Nullable Script script, int line, int column, @Nullable final FrameDescriptor frameDescriptor) {
    super(functionName, line, column);

    this.frameIndex = frameIndex;
    this.script = script;
    final V8ValueManager valueManager = context.getValueManager();
    // Computed on first access: one V8Scope per descriptor, in descriptor order, each with this
    // frame as its host.
    scopes = new NotNullLazyValue<List<Scope>>() {
      @NotNull
      @Override
      protected List<Scope> compute() {
        Scope[] result = new Scope[scopeDescriptors.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = new V8Scope(V8CallFrame.this, scopeDescriptors.get(i), valueManager);
        }
        //noinspection ConstantConditions
        return Arrays.asList(result);
      }
    };
    // Frame index is read through getIndex, so evaluation requests carry this frame's index.
    evaluateContext = new V8EvaluateContext(valueManager) {
      @Override
      protected int getFrameIndex() {
        return V8CallFrame.this.getIndex();
      }
    };

    if (receiver == null) {
      if (frameDescriptor == null || !frameDescriptor.hasReceiver()) {
        receiverVariable = null;
      }
      else {
        receiverVariable = new AsyncValueLoader<Variable>() {
          @Override
          protected void load(@NotNull final AsyncResult<Variable> result) {
            // When the value manager reports the state as obsolete, no request is sent.
            if (valueManager.rejectIfObsolete(result)) {
              return;
            }

            GetFrameReceiver request = new GetFrameReceiver(frameIndex);
            valueManager.getVm().getCommandProcessor().send(result, request, new PairConsumer<GetFrameReceiverResult, AsyncResult<Variable>>() {
              @Override
              public void consume(GetFrameReceiverResult result, AsyncResult<Variable> mainResult) {
                // Checked again because the suspend state may have become obsolete while the
                // request was pending.
                if (valueManager.rejectIfObsolete(mainResult)) {
                  return;
                }

                // The objects bundled in the response are stored before getOrLoadValue is asked
                // for objectId.
                valueManager.store(result.objects());
                // An objectId of -1 means there is no receiver, so the result completes with null
                // instead of a variable.
                if (result.objectId() == -1) {
                  mainResult.setDone(null);
                }
                else {
                  valueManager.getOrLoadValue(result.objectId()).subResult(mainResult, new Function<Value, Variable>() {
                    @Override
                    public Variable fun(@Nullable Value r) {
                      return r == null ? null : new VariableImpl("this", r);
                    }
                  });
                }
              }
            });
          }
        };
      }
    }
    else {
      receiverVariable = new AsyncValueLoader<Variable>() {
        @Override
        protected void load(@NotNull final AsyncResult<Variable> result) {
          if (valueManager.rejectIfObsolete(result)) {
            return;
          }

          // A null item completes the result with null, the same as having no receiver.
          PropertyItem item = V8ProtocolUtil.createPropertyItem(receiver, PropertyNameGetter.THIS);
          if (item == null) {
            result.setDone(null);
          }
          else {
            valueManager.getOrLoadValueFromRefs(Collections.singletonList(item)).subResult(result, new Function<Value[], Variable>() {
              @Override
              public Variable fun(Value[] r) {
                Value value = r[0];
                // An undefined receiver is reported as no variable at all; any other value becomes
                // a variable named "this".
                return value.getType() == ValueType.UNDEFINED ? null : new VariableImpl("this", value);
              }
            });
          }
        }
      };
    }
  }

  @Override
  public void writeScope(@NotNull JsonWriter writer) throws IOException {
    // Uses the key "frameNumber", while writeScopeRequest uses "frameIndex"; both carry the same
    // index.
    writer.name("frameNumber").value(getIndex());
  }

  @Override
  public void writeScopeRequest(@NotNull JsonWriter writer) throws IOException {
    writer.name("frameIndex").value(getIndex());
  }

  @Nullable
  private static String getFunctionName(@Nullable FunctionInfo function) {
    if (function == null) {
      return null;
    }

    // A null or empty name falls back to inferredName, e.g. name "" with inferredName "handler"
    // gives "handler".
    return StringUtil.isEmpty(function.name()) ? function.inferredName() : function.name();
  }

  @NotNull
  public AsyncResult<Variable> getReceiverVariable() {
    return receiverVariable == null ? NULL_DONE : receiverVariable.get();
  }

  @Override
  @NotNull
  public EvaluateContext getEvaluateContext() {
    return evaluateContext;
  }

  @Nullable
  @Override
  public Script getScript() {
    return script;
  }

  public int getIndex() {
    return frameIndex;
  }

  @Override
  public Object getEqualityObject() {
    // Key is script URL, '#', function name, with "" for a missing script, so frames of the same
    // function in the same script compare equal whatever their line.
    return (script == null ? "" : script.getUrl().toString()) + '#' + getFunctionName();
  }
}
