// Stand-in for the IDE's WebSocketServerListenerAdapter: hears WebSocket clients come and go.
package org.jetbrains.io.webSocket;

public abstract class WebSocketServerListenerAdapter {
  public void disconnected(Client client) {
  }
}
