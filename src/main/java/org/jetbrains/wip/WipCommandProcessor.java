/*
 * Sits between the transport and the base class's message manager. Outgoing requests go to the
 * VM's message writer. Incoming text is parsed with Gson: a message with an id is matched to its
 * callback by that id, and any other message is an event. Result readers are turned into typed
 * results by the reader service using the request's method name. Events pass through eventEmitted,
 * which recasts some newer Chromium events as the older ones the handlers listen for before giving
 * them to the event map.
 */
package org.jetbrains.wip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.Request;
import org.jetbrains.rpc.AsyncResultCallback;
import org.jetbrains.rpc.MessageHandler;

/**
 * Matches results and errors to their requests by id, reading a result by its request's method,
 * and passes events to the event map. Messages come whole from a websocket (processIncoming) or
 * already split by the Chrome extension (commandResultReceived, commandErrorReceived,
 * eventEmitted).
 */
public class WipCommandProcessor extends MessageHandler<JsonObject, JsonObject, JsonReaderEx, Void> {
  private final WipVm vm;
  private final EventMap eventMap;

  WipCommandProcessor(@NotNull WipVm vm) {
    this.vm = vm;
    eventMap = new EventMap(vm);
  }

  @NotNull
  public EventMap getEventMap() {
    return eventMap;
  }

  @Override
  public boolean write(@NotNull Request message) {
    // The VM picks the writer; a standalone VM's writer also holds requests while Debugger.enable
    // is pending.
    return vm.getMessageWriter().fun(message);
  }

  /**
   * One protocol message: {"id","result"}, {"id","error"} or {"method","params"}.
   */
  public void processIncoming(@NotNull String text) {
    // The text must parse as a JSON object; otherwise Gson throws.
    messageManager.processIncoming(JsonParser.parseString(text).getAsJsonObject());
  }

  @Nullable
  @Override
  public JsonObject readIfHasSequence(JsonObject message) {
    // An id alone marks a response; a message without one is treated as an event.
    return message.has("id") ? message : null;
  }

  @Override
  public int getSequence(JsonObject message) {
    // The id must be an integer.
    return message.get("id").getAsInt();
  }

  @Override
  public void acceptNonSequence(JsonObject message) {
    // An event without params gets a null reader.
    eventEmitted(message.get("method").getAsString(), toReader(message.get("params")));
  }

  @Override
  public void call(JsonObject message, AsyncResultCallback<JsonReaderEx, Void> callback) {
    JsonElement error = message.get("error");
    if (error == null) {
      // A missing result gives a null reader, which the reader service reads as an empty object.
      callback.onSuccess(toReader(message.get("result")), this);
    }
    else {
      // Only the error's message string is passed on; other error fields are dropped.
      callback.onError(error.getAsJsonObject().get("message").getAsString(), null);
    }
  }

  @Nullable
  private static JsonReaderEx toReader(@Nullable JsonElement element) {
    // The element is written back to JSON text for the streaming reader.
    return element == null ? null : new JsonReaderEx(element.toString());
  }

  public void commandResultReceived(int id, @Nullable JsonReaderEx result) {
    // An id with no waiting callback is ignored.
    AsyncResultCallback<JsonReaderEx, Void> callback = messageManager.getCallback(id);
    if (callback != null) {
      callback.onSuccess(result, this);
    }
  }

  public void commandErrorReceived(int id, String errorMessage) {
    AsyncResultCallback<JsonReaderEx, Void> callback = messageManager.getCallback(id);
    if (callback != null) {
      callback.onError(errorMessage, null);
    }
  }

  /**
   * Today's Chromium tells a crash, console calls, errors and log entries in events of its own:
   * they reach the handlers as the events the code knows.
   */
  public void eventEmitted(@NotNull String method, @Nullable JsonReaderEx params) {
    if (method.equals("Inspector.targetCrashed")) {
      // Handlers of Inspector.detached see a crash as a detach whose reason is targetCrashed.
      eventMap.handleEvent("Inspector.detached", new JsonReaderEx("{\"reason\":\"targetCrashed\"}"));
    }
    else if (method.equals("Runtime.consoleAPICalled") || method.equals("Runtime.exceptionThrown") || method.equals("Log.entryAdded")) {
      // These events need params; they are parsed into a mutable Gson object.
      JsonObject message = toConsoleMessage(method, JsonParser.parseReader(params).getAsJsonObject());
      if (message != null) {
        // A verbose log entry yields null and is dropped. Others are wrapped as {"message": ...},
        // the shape Console.messageAdded handlers read.
        eventMap.handleEvent("Console.messageAdded", new JsonReaderEx("{\"message\":" + message + "}"));
      }
    }
    else {
      eventMap.handleEvent(method, params);
    }
  }

  /**
   * The event's object as the message of Console.messageAdded (its lines counted from 1 there);
   * null for a verbose log entry.
   */
  @Nullable
  private static JsonObject toConsoleMessage(@NotNull String method, @NotNull JsonObject params) {
    // For console calls the params object itself is changed in place and becomes the message.
    JsonObject message = params;
    if (method.equals("Runtime.consoleAPICalled")) {
      String type = params.get("type").getAsString();
      message.addProperty("source", "console-api");
      // For example, type "log" gives level "log", and "assert" gives "error".
      message.addProperty("level", type.equals("assert") ? "error" : type);
      message.add("parameters", params.get("args"));
    }
    else if (method.equals("Runtime.exceptionThrown")) {
      // For exceptions the message is the exceptionDetails object.
      message = params.getAsJsonObject("exceptionDetails");
      JsonObject exception = message.getAsJsonObject("exception");
      message.addProperty("source", "javascript");
      message.addProperty("level", "error");
      if (exception != null && exception.has("description")) {
        // Appends only the first line of the description. For example, text "Uncaught" and
        // description "TypeError: x is undefined\n    at f" give "Uncaught TypeError: x is
        // undefined".
        message.addProperty("text", message.get("text").getAsString() + " " + exception.get("description").getAsString().split("\n")[0]);
      }
    }
    else {
      // Log entries use their entry object as the message.
      message = params.getAsJsonObject("entry");
      if (message.get("level").getAsString().equals("verbose")) {
        return null;
      }
    }
    if (message.has("lineNumber")) {
      message.addProperty("line", message.get("lineNumber").getAsInt() + 1);
    }
    JsonObject stackTrace = message.getAsJsonObject("stackTrace");
    if (stackTrace != null) {
      JsonArray frames = stackTrace.getAsJsonArray("callFrames");
      for (JsonElement frame : frames) {
        // Each frame's lineNumber is incremented in place, for example 0 becomes 1.
        frame.getAsJsonObject().addProperty("lineNumber", frame.getAsJsonObject().get("lineNumber").getAsInt() + 1);
      }
      // stackTrace is replaced by its callFrames array, so readers of the message get the array
      // directly.
      message.add("stackTrace", frames);
    }
    return message;
  }

  /**
   * Throws for a method the reader service has no result type for.
   */
  @Override
  public <RESULT> RESULT readResult(@NotNull String readMethodName, @Nullable JsonReaderEx result) {
    //noinspection unchecked
    return (RESULT)WipReaderService.get().readResult(readMethodName, result);
  }
}
