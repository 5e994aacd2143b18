// Stand-in for the IDE's BrowserConnectionManager: the browser extensions connected over
// WebSocket. None connects yet: nothing is found and nothing completes.
package com.jetbrains.browserConnection;

import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.io.webSocket.WebSocketServerListenerAdapter;

public class BrowserConnectionManager {
  private static final BrowserConnectionManager INSTANCE = new BrowserConnectionManager();
  private final JsonRpcServer rpcServer = new JsonRpcServer();

  public static BrowserConnectionManager getInstance() {
    return INSTANCE;
  }

  public JsonRpcServer getRpcServer() {
    return rpcServer;
  }

  @Nullable
  public WebBrowser getBrowser(Client client) {
    return null;
  }

  public void addWebSocketServerListener(WebSocketServerListenerAdapter listener) {
  }

  public AsyncResult<Client> getConnectedBrowser(WebBrowser browser, Disposable parent) {
    return new AsyncResult<Client>();
  }

  public AsyncResult<Double> attachInspector(Client client, String url, boolean usePreliminaryPage) {
    return new AsyncResult<Double>();
  }

  @Nullable
  public Client findClient(Condition<Client> condition) {
    return null;
  }
}
