/*
 * Builds Debugger.getBacktrace, which takes no parameters and whose reply is read as
 * GetBacktraceResult.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class GetBacktrace extends WipRequest implements RequestWithResponse {
  public GetBacktrace() {
    super("Debugger.getBacktrace");
  }
}
