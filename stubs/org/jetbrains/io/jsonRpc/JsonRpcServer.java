// Stand-in for the IDE's JsonRpcServer: calls to the WebSocket clients (handed to Client.send), and
// calls from them, each a JSON array [domain, command, arguments...], to the service of the domain
// (plugin.xml's jsonRpcService) with the reader at the first argument.
package org.jetbrains.io.jsonRpc;

import com.google.gson.JsonParseException;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.io.webSocket.Client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonRpcServer {
  private final Map<String, JsonServiceInvocator> services = new ConcurrentHashMap<String, JsonServiceInvocator>();

  public void registerService(String domain, JsonServiceInvocator service) {
    services.put(domain, service);
  }

  public void send(Client client, String domain, String command, Object... params) {
    client.send(domain, command, null, params);
  }

  /**
   * Sends rawPart verbatim as the first argument; false when it could not be sent.
   */
  public boolean sendWithRawPart(Client client, String domain, String command, CharSequence rawPart, Object... params) {
    return client.send(domain, command, rawPart, params);
  }

  public void messageReceived(Client client, String message) {
    JsonReaderEx reader = new JsonReaderEx(message);
    try {
      reader.beginArray();
    }
    catch (IOException e) {
      throw new JsonParseException(e);
    }
    JsonServiceInvocator service = services.get(reader.nextString());
    service.invoke(reader.nextString(), client, reader, message, -1);
  }
}
