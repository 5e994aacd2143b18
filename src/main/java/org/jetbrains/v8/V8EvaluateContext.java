/*
 * Sends an expression to the V8 debugger for evaluation in the frame chosen by the subclass's
 * getFrameIndex, and turns the reply into a debugger Value. evaluate picks one of two wire
 * formats: when the VM reports JB debugger support it sends an Evaluate message and resolves
 * object results through the value manager, otherwise it sends the native EvaluateMessage and
 * wraps the returned handle. Both paths first append optional named extra context values to the
 * outgoing JSON through writeAdditionalContext, which hands each entry to writeEvaluateContext.
 */
package org.jetbrains.v8;

import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;

import java.io.IOException;
import java.util.Map;

import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.chromium.sdk.internal.v8native.protocol.output.EvaluateMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.EvaluateContextAdditionalParameter;
import org.jetbrains.debugger.EvaluateContextBase;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.jsonProtocol.OutMessage;
import org.jetbrains.v8.protocol.Evaluate;
import org.jetbrains.v8.protocol.EvaluateResult;
import org.jetbrains.v8.protocol.PropertyDescriptor;
import org.jetbrains.v8.value.V8ValueManager;

/**
 * Evaluate context allows to evaluate expressions in the context of paused or at global scope.
 * <p/>
 * Currently V8 debugger frame object is used as context.
 */
public abstract class V8EvaluateContext extends EvaluateContextBase<V8ValueManager> {
  public V8EvaluateContext(@NotNull V8ValueManager valueManager) {
    super(valueManager);
  }

  @NotNull
  @Override
  public AsyncResult<Value> evaluate(@NotNull String expression, @Nullable Map<String, EvaluateContextAdditionalParameter> additionalContext) {
    final V8Vm vm = getValueManager().getVm();
    // The two branches differ in message class and in the JSON key used for extra context:
    // "additionalContext" here, "additional_context" in the native branch.
    if (vm.hasJbDebuggerSupport()) {
      Evaluate evaluateMessage = new Evaluate(expression, getFrameIndex());
      writeAdditionalContext(additionalContext, evaluateMessage, "additionalContext");
      AsyncResult<Value> result = vm.getCommandProcessor().send(evaluateMessage, new PairConsumer<EvaluateResult, AsyncResult<Value>>() {
        @Override
        public void consume(final EvaluateResult evaluateResult, final AsyncResult<Value> mainResult) {
          // Objects sent with the reply are stored in the value manager before the result
          // descriptor is resolved below.
          getValueManager().store(evaluateResult.objects());

          final PropertyDescriptor descriptor = evaluateResult.result();
          // An objectId of -1 marks a result with no remote object, so the value is built straight
          // from the descriptor and the result completes without a further request.
          if (descriptor.objectId() == -1) {
            mainResult.setDone(getValueManager().createValue(descriptor));
            return;
          }

          // If loading the object fails, notifyWhenRejected passes that rejection on to
          // mainResult.
          getValueManager().getOrLoadValue(descriptor.objectId()).doWhenDone(new Consumer<Value>() {
            @Override
            public void consume(Value value) {
              // A descriptor named "wasThrown" means the expression threw, so the thrown value
              // rejects mainResult instead of completing it and callers see the exception on the
              // rejection path.
              if ("wasThrown".equals(descriptor.name())) {
                mainResult.setRejected(value);
              }
              else if (value == null) {
                mainResult.reject("Internal error: value null");
              }
              else {
                mainResult.setDone(value);
              }
            }
          }).notifyWhenRejected(mainResult);
        }
      });
      assert result != null;
      return result;
    }
    else {
      EvaluateMessage evaluateMessage = new EvaluateMessage(expression, getFrameIndex());
      writeAdditionalContext(additionalContext, evaluateMessage, "additional_context");
      // In the native branch the returned ValueHandle is converted directly into a Value by the
      // value manager, with no separate object lookup.
      AsyncResult<Value> result = vm.getCommandProcessor().send(evaluateMessage, new Function<ValueHandle, Value>() {
        @Override
        public Value fun(ValueHandle valueHandle) {
          return getValueManager().createValue(valueHandle);
        }
      });
      assert result != null;
      return result;
    }
  }

  /**
   * Writes the map as a JSON array under argName, each element an object holding "name" set to the
   * map key plus the fields from writeEvaluateContext. A null or empty map writes nothing, so the
   * key is left out entirely; an IOException from the writer is rethrown unchecked.
   */
  private static void writeAdditionalContext(@Nullable Map<String, EvaluateContextAdditionalParameter> additionalContext, @NotNull OutMessage message, @NotNull String argName) {
    if (additionalContext == null || additionalContext.isEmpty()) {
      return;
    }

    try {
      JsonWriter writer = message.writer;
      writer.name(argName);
      writer.beginArray();

      for (Map.Entry<String, EvaluateContextAdditionalParameter> entry : additionalContext.entrySet()) {
        writer.beginObject();
        writer.name("name").value(entry.getKey());
        writeEvaluateContext(writer, entry.getValue());
        writer.endObject();
      }

      writer.endArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A V8EvaluateContextValue writes its own fields; any other parameter is cast to Value, so it
   * must implement Value or the cast fails. undefined and null write only "type", while boolean,
   * number and string also write "stringDescription" from getValueString, e.g. a number gives
   * {"name": key, "type": "number", "stringDescription": ...}; other types throw
   * IllegalArgumentException.
   */
  public static void writeEvaluateContext(@NotNull JsonWriter writer, @NotNull EvaluateContextAdditionalParameter parameter) throws IOException {
    if (parameter instanceof V8EvaluateContextValue) {
      ((V8EvaluateContextValue)parameter).writeEvaluateContext(writer);
    }
    else {
      Value value = (Value)parameter;
      String type;
      switch (value.getType()) {
        case UNDEFINED:
          writer.name("type").value("undefined");
          return;
        case NULL:
          writer.name("type").value("null");
          return;
        case BOOLEAN:
          type = "boolean";
          break;
        case NUMBER:
          type = "number";
          break;
        case STRING:
          type = "string";
          break;
        default:
          // function is not supported
          throw new IllegalArgumentException("Unsupported type " + value.getType());
      }

      writer.name("type").value(type);
      writer.name("stringDescription").value(value.getValueString());
    }
  }

  /**
   * Frame index placed into both message kinds; the subclass decides which frame this context
   * refers to.
   */
  protected abstract int getFrameIndex();
}
