/*
 * Builds a Runtime.releaseObject request naming one remote object by id; unlike the evaluating
 * requests, it does not implement RequestWithResponse.
 */
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class ReleaseObject extends WipRequest {
  public ReleaseObject(@NotNull String objectId) {
    super("Runtime.releaseObject");
    writeString("objectId", objectId);
  }
}
