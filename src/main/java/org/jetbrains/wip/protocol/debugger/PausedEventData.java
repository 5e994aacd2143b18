/*
 * Event data for Debugger.paused: the frames, a reason, and optional extra data. The extra data is
 * stored as raw JSON text so it can be read later as whatever type the reason implies.
 */
package org.jetbrains.wip.protocol.debugger;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.wip.protocol.WipEventType;

public interface PausedEventData {
  /**
   * WipSuspendContextManager registers on this type and builds a suspend context from each event.
   */
  WipEventType<PausedEventData> TYPE = new WipEventType<PausedEventData>("Debugger.paused", PausedEventData.class);

  enum Reason {AMBIGUOUS, ASSERT, DEBUG_COMMAND, DOM, EVENT_LISTENER, EXCEPTION, INSTRUMENTATION, OOM, OTHER, PROMISE_REJECTION, XHR, STEP, NO_ENUM_CONST}

  /**
   * The frames of the stopped stack.
   */
  List<CallFrameValue> callFrames();

  Reason reason();

  /**
   * What the reason comes with: for an exception, the exception object.
   */
  @Nullable
  Data data();

  /**
   * Kept as text, to be read as whatever type the reason implies.
   */
  @JsonAdapter(Data.Reader.class)
  final class Data {
    /**
     * The raw JSON of the data field, exactly as received.
     */
    private final String text;

    private Data(@NotNull String text) {
      this.text = text;
    }

    @NotNull
    public JsonReaderEx getDeferredReader() {
      // A new reader is built on each call, so the data can be read more than once.
      return new JsonReaderEx(text);
    }

    static final class Reader implements JsonDeserializer<Data> {
      @Override
      public Data deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Stores the element's JSON form instead of mapping it to a type.
        return new Data(json.toString());
      }
    }
  }
}
