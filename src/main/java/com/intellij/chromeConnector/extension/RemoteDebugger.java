/*
 * Sends debugger traffic for one browser tab to a single websocket client through a JSON-RPC
 * server. Every Debugger-domain call passes tabId so the client can tell tabs apart, and write is
 * the MessageWriter hook that sends serialized protocol commands as a raw part.
 */
package com.intellij.chromeConnector.extension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.rpc.MessageWriter;

public class RemoteDebugger extends MessageWriter  {
  final JsonRpcServer server;
  final Client client;
  private final int tabId;

  public RemoteDebugger(JsonRpcServer server, Client client, int tabId) {
    this.server = server;
    this.client = client;
    this.tabId = tabId;
  }

  @Override
  protected boolean isDebugLoggingEnabled() {
    // Always false, so messages written here are never debug-logged.
    return false;
  }

  public int getTabId() {
    return tabId;
  }

  public void navigate(CharSequence url) {
    server.send(client, "Debugger", "navigate", tabId, url);
  }

  public void initialized() {
    server.send(client, "Debugger", "initialized", tabId);
  }

  public void sendInspectorCommand(String domain, String command, Object... params) {
    // Unlike the other senders, this adds no tabId; the caller's domain, command and params are
    // passed on as they are.
    server.send(client, domain, command, params);
  }

  public void detach() {
    server.send(client, "Debugger", "detach", tabId);
  }

  @Override
  protected boolean write(@NotNull CharSequence content) {
    return server.sendWithRawPart(client, "Debugger", "sendCommand", content, tabId);
  }
}
