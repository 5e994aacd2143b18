/*
 * Builds a "getProperties" request whose only parameter is the int objectId, written in the
 * constructor.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetProperties extends V8Request implements RequestWithResponse {
  /**
   * @param objectId assigned into "objectId" property
   */
  public GetProperties(int objectId) {
    writeInt("objectId", objectId);
  }

  @Override
  public String getMethodName() {
    return "getProperties";
  }
}
