/*
 * Holds a string value that may arrive truncated and is known to the VM by a handle id;
 * getFullString loads the whole text on demand through a static loader that runs at most once per
 * instance. The loader takes one of two paths: with JB debugger support it sends GetObjects with
 * maxStringLength(-1) and uses the first object's description; otherwise it sends a LookupMessage
 * for the id and uses the returned handle's value. Both paths overwrite value, so getValueString
 * returns the full text afterwards, and isTruncated stays true until the loader holds a result.
 */
package org.jetbrains.v8.value;

import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.AsyncValueLoaderManager;
import com.intellij.util.Consumer;
import com.intellij.util.Function;

import gnu.trove.TIntObjectHashMap;

import java.io.IOException;

import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.chromium.sdk.internal.v8native.protocol.output.LookupMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.StringValue;
import org.jetbrains.debugger.values.ValueBase;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.v8.V8EvaluateContextValue;
import org.jetbrains.v8.protocol.GetObjects;
import org.jetbrains.v8.protocol.GetObjectsResult;

public class LoadableString extends ValueBase implements V8EvaluateContextValue, StringValue {
  private static final AsyncValueLoaderManager<LoadableString, String> FULL_STRING_LOADER = new AsyncValueLoaderManager<LoadableString, String>(LoadableString.class) {
    @Override
    public void load(@NotNull final LoadableString host, @NotNull final AsyncResult<String> result) {
      if (host.valueManager.getVm().hasJbDebuggerSupport()) {
        host.valueManager.getVm().getCommandProcessor().send(result, new GetObjects(host.id).maxStringLength(-1), new Function<GetObjectsResult, String>() {
          @Override
          public String fun(GetObjectsResult response) {
            // Index 0 is used because the request names a single id.
            host.value = response.objects().get(0).description();
            return host.value;
          }
        });
      }
      else {
        int maxStringLength = -1;
        host.valueManager.getVm().getCommandProcessor().send(new LookupMessage(new int[]{host.id}, false, maxStringLength), new Function<TIntObjectHashMap<ValueHandle>, ValueHandle>() {
          @Override
          public ValueHandle fun(TIntObjectHashMap<ValueHandle> m) {
            ValueHandle valueHandle = m.get(host.id);
            // A response without the requested id throws IllegalStateException instead of yielding
            // a value.
            if (valueHandle == null) {
              throw new IllegalStateException("Failed to find value for ref=" + host.id);
            }
            else {
              // The handle is passed to the value manager before it is returned; the value created
              // there is not used here.
              host.valueManager.createValue(valueHandle);

              return valueHandle;
            }
          }
        }).doWhenDone(new Consumer<ValueHandle>() {
          @Override
          public void consume(ValueHandle responseValue) {
            // The field is updated before result completes, so listeners already see the full text
            // through getValueString.
            host.value = responseValue.value();
            //noinspection ConstantConditions
            result.setDone(host.value);
          }
        }).notifyWhenRejected(result);
      }
    }
  };

  private final int id;
  private final V8ValueManager valueManager;

  /**
   * The length is supplied by the caller and stays fixed even after the full text is loaded.
   */
  private final int length;

  /**
   * Volatile because the loader callbacks write this field.
   */
  private volatile String value;

  private volatile AsyncResult<String> fullValue;

  public LoadableString(@NotNull V8ValueManager valueManager, int id, @NotNull String value, int length) {
    super(ValueType.STRING);

    this.valueManager = valueManager;

    this.id = id;
    this.value = value;
    this.length = length;
  }

  @Override
  public String getValueString() {
    return value;
  }

  @Override
  public boolean isTruncated() {
    return !FULL_STRING_LOADER.has(this);
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public ActionCallback getFullString() {
    return FULL_STRING_LOADER.get(this);
  }

  @Override
  public void writeEvaluateContext(@NotNull JsonWriter writer) throws IOException {
    // The string is identified to the evaluate request only by its handle id, never by its text.
    writer.name("handle").value(id);
  }
}
