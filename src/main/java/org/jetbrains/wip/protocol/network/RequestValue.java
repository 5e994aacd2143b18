/*
 * The method, URL and headers of a network request.
 */
package org.jetbrains.wip.protocol.network;

import java.util.Map;

public interface RequestValue {
  String url();

  String method();

  Map<String, String> headers();
}
