/*
 * Builds Page.addScriptToEvaluateOnLoad, which registers source to run on each load.
 */
package org.jetbrains.wip.protocol.page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class AddScriptToEvaluateOnLoad extends WipRequest implements RequestWithResponse {
  public AddScriptToEvaluateOnLoad(@NotNull String scriptSource) {
    super("Page.addScriptToEvaluateOnLoad");
    writeString("scriptSource", scriptSource);
  }
}
