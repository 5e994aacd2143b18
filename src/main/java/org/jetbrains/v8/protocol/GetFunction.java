/*
 * Builds a "getFunction" request that carries a single int under "id", written once in the
 * constructor.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetFunction extends V8Request implements RequestWithResponse {
  /**
   * @param id assigned into "id" property
   */
  public GetFunction(int id) {
    writeInt("id", id);
  }

  @Override
  public String getMethodName() {
    return "getFunction";
  }
}
