/*
 * Builds a "getFrameReceiver" request. The constructor writes the required "index", and
 * includeProperties adds a boolean only when called, returning this so it can chain onto
 * construction.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetFrameReceiver extends V8Request implements RequestWithResponse {
  /**
   * @param index assigned into "index" property
   */
  public GetFrameReceiver(int index) {
    writeInt("index", index);
  }

  public GetFrameReceiver includeProperties(boolean v) {
    writeBoolean("includeProperties", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "getFrameReceiver";
  }
}
