/*
 * Builds the Page.removeScriptToEvaluateOnLoad request, whose one parameter is the identifier of
 * the script to remove.
 */
package org.jetbrains.wip.protocol.page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class RemoveScriptToEvaluateOnLoad extends WipRequest {
  public RemoveScriptToEvaluateOnLoad(@NotNull String identifier) {
    super("Page.removeScriptToEvaluateOnLoad");
    writeString("identifier", identifier);
  }
}
