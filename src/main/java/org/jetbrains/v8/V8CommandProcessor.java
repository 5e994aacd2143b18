/*
 * Connects V8 debugger JSON traffic to the generic MessageHandler. Outgoing requests go to the
 * supplied `out` function. Incoming JSON is parsed into an IncomingMessage and handed to the
 * message manager. Event messages go to the EventMap, and all other messages are read as command
 * responses keyed by requestSeq. A success response is exposed through lastSuccessResponse only
 * while its callback runs, and result bodies are decoded by reader method name.
 */
package org.jetbrains.v8;

import com.intellij.util.BooleanFunction;

import java.io.IOException;

import org.chromium.sdk.internal.v8native.protocol.input.CommandResponse;
import org.chromium.sdk.internal.v8native.protocol.input.IncomingMessage;
import org.chromium.sdk.internal.v8native.protocol.input.MessageType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.Request;
import org.jetbrains.rpc.AsyncResultCallback;
import org.jetbrains.rpc.MessageHandler;
import org.jetbrains.v8.protocol.ProtocolService;

public class V8CommandProcessor extends MessageHandler<IncomingMessage, CommandResponse,
    CommandResponse.Success, CommandResponse.Error.ErrorDetails> {
  private final EventMap eventMap;
  private final BooleanFunction<Request> out;
  /**
   * Non-null only while a success callback is running in call.
   */
  private CommandResponse.Success lastSuccessResponse;

  public V8CommandProcessor(@NotNull final BooleanFunction<Request> out, @NotNull final EventMap eventMap) {
    this.out = out;
    this.eventMap = eventMap;
  }

  @Override
  public boolean write(@NotNull Request message) throws IOException {
    // The boolean returned by `out` is passed straight back to the caller.
    return out.fun(message);
  }

  public void processIncomingJson(@NotNull JsonReaderEx reader) {
    IncomingMessage incomingMessage = ProtocolService.PROTOCOL_READER.readIncomingMessage(reader);
    messageManager.processIncoming(incomingMessage);
  }

  /**
   * Valid only from inside onSuccess; at any other time the field is null and this throws
   * IllegalStateException.
   */
  public CommandResponse.Success lastSuccessResponse() {
    if (lastSuccessResponse == null) {
      throw new IllegalStateException();
    }
    return lastSuccessResponse;
  }

  @Override
  public CommandResponse readIfHasSequence(IncomingMessage incoming) {
    // Event messages have no sequence and yield null; every other type is read as a command
    // response.
    return (incoming.type() == MessageType.EVENT) ? null : incoming.asResponse();
  }

  @Override
  public int getSequence(CommandResponse incomingWithSeq) {
    return incomingWithSeq.requestSeq();
  }

  @Override
  public void acceptNonSequence(IncomingMessage incoming) {
    eventMap.handleResponseWithHandler(incoming);
  }

  @Override
  public void call(CommandResponse response,
                   AsyncResultCallback<CommandResponse.Success, CommandResponse.Error.ErrorDetails> callback) {
    if (response.success()) {
      CommandResponse.Success success = response.asSuccess();
      // Set just before the callback and cleared after it, so code running in onSuccess can reach
      // the raw response.
      lastSuccessResponse = success;
      callback.onSuccess(success, this);
      lastSuccessResponse = null;
    }
    else {
      CommandResponse.Error error = response.asError();
      // A null error object yields the generic "Internal messaging error" message with null
      // details.
      callback.onError(error == null ? "Internal messaging error" : error.message(), error == null ? null : error.errorDetails());
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RESULT> RESULT readResult(@NotNull String readMethodName, @NotNull CommandResponse.Success successResponse) {
    // The cast is unchecked, so the caller's RESULT type must match what the named reader method
    // returns.
    return (RESULT)ProtocolService.PROTOCOL_READER.readResult(readMethodName, successResponse.body());
  }
}
