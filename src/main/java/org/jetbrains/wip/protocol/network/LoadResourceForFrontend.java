/*
 * Builds Network.loadResourceForFrontend, which asks the browser to load a URL in the context of a
 * frame.
 */
package org.jetbrains.wip.protocol.network;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class LoadResourceForFrontend extends WipRequest implements RequestWithResponse {
  public LoadResourceForFrontend(@NotNull String frameId, @NotNull String url) {
    super("Network.loadResourceForFrontend");
    writeString("frameId", frameId);
    writeString("url", url);
  }

  /**
   * Optional. It adds the headers to the parameters and returns this, so calls can be chained
   * before sending.
   */
  @NotNull
  public LoadResourceForFrontend requestHeaders(@NotNull Map<String, String> headers) {
    writeMap("requestHeaders", headers);
    return this;
  }
}
