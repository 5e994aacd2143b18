/*
 * Builds a Runtime.evaluate request for one expression; returnByValue adds that flag and returns
 * the same request so calls can be chained.
 */
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class Evaluate extends WipRequest implements RequestWithResponse {
  public Evaluate(@NotNull String expression) {
    super("Runtime.evaluate");
    writeString("expression", expression);
  }

  @NotNull
  public Evaluate returnByValue(boolean returnByValue) {
    writeBoolean("returnByValue", returnByValue);
    return this;
  }
}
