/*
 * Builds a Runtime.getProperties request for one remote object, with two flags choosing own
 * properties only and accessor properties only; a response is expected.
 */
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class GetProperties extends WipRequest implements RequestWithResponse {
  public GetProperties(@NotNull String objectId, boolean ownProperties, boolean accessorPropertiesOnly) {
    super("Runtime.getProperties");
    writeString("objectId", objectId);
    writeBoolean("ownProperties", ownProperties);
    writeBoolean("accessorPropertiesOnly", accessorPropertiesOnly);
  }
}
