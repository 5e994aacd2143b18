/*
 * Builds Debugger.getScriptSource for one script id. WipScriptManager.loadScriptSource sends it to
 * fetch script text.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class GetScriptSource extends WipRequest implements RequestWithResponse {
  public GetScriptSource(@NotNull String scriptId) {
    super("Debugger.getScriptSource");
    writeString("scriptId", scriptId);
  }
}
