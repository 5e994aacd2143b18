// Stand-in for the IDE's JsonRpcServer: sends JSON-RPC calls to WebSocket clients (no client is
// connected yet, so nothing is sent).
package org.jetbrains.io.jsonRpc;

import org.jetbrains.io.webSocket.Client;

public class JsonRpcServer {
  public void send(Client client, String domain, String command, Object... params) {
  }

  /**
   * Sends rawPart verbatim as the first argument; false when it could not be sent.
   */
  public boolean sendWithRawPart(Client client, String domain, String command, CharSequence rawPart, Object... params) {
    return false;
  }
}
