// Stand-in for the IDE's SocketConnectionListener: hears a connection's status changes.
package com.intellij.util.io.socketConnection;

public interface SocketConnectionListener {
  void statusChanged(ConnectionStatus status);
}
