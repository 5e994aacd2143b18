/*
 * Builds a Runtime.callFunctionOn request that runs a function declaration against one remote
 * object with a list of arguments, and marks the request as expecting a response.
 */
package org.jetbrains.wip.protocol.runtime;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class CallFunctionOn extends WipRequest implements RequestWithResponse {
  /**
   * Each argument is the JSON text of a call argument: {"objectId":..}, {"value":..},
   * {"unserializableValue":..} or {} for undefined.
   */
  public CallFunctionOn(@NotNull String objectId, @NotNull String functionDeclaration, @NotNull List<String> arguments) {
    super("Runtime.callFunctionOn");
    writeString("objectId", objectId);
    writeString("functionDeclaration", functionDeclaration);
    try {
      writer.name("arguments").beginArray();
      for (String argument : arguments) {
        // Each argument goes in as ready-formed JSON text rather than a quoted string, so the
        // caller must pass valid JSON values.
        writer.jsonValue(argument);
      }
      writer.endArray();
    }
    catch (IOException e) {
      // The writer's checked IOException is rethrown unchecked, so the constructor declares no
      // exception.
      throw new RuntimeException(e);
    }
  }
}
