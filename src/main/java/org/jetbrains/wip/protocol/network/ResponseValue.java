/*
 * The response line, the headers and the MIME type of one network response.
 */
package org.jetbrains.wip.protocol.network;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface ResponseValue {
  /**
   * Read as a double, as in the protocol JSON.
   */
  double status();

  String statusText();

  @Nullable
  Map<String, String> headers();

  String mimeType();
}
