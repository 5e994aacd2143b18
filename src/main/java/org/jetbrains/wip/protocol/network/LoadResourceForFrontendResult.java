/*
 * Reply to LoadResourceForFrontend, holding the body and the response headers.
 */
package org.jetbrains.wip.protocol.network;

import java.util.Map;

public interface LoadResourceForFrontendResult {
  String content();

  Map<String, String> responseHeaders();
}
