// Stand-in for the IDE's JsonServiceInvocator: a JSON-RPC service of the built-in server; the
// reader stands at the command's first argument.
package org.jetbrains.io.jsonRpc;

import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.io.webSocket.Client;

public interface JsonServiceInvocator {
  void invoke(String command, Client client, JsonReaderEx reader, String message, int messageId);
}
