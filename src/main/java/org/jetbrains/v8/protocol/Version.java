/*
 * Builds a parameterless "version" request, whose reply readResult routes to readVersionResult.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class Version extends V8Request implements RequestWithResponse {
  @Override
  public String getMethodName() {
    return "version";
  }
}
