/*
 * Builds a parameterless "listbreakpoints" request; its all-lowercase name is the exact string
 * that ProtocolResponseReader.readResult matches.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class ListBreakpoints extends V8Request implements RequestWithResponse {
  @Override
  public String getMethodName() {
    return "listbreakpoints";
  }
}
