// Stand-in for the IDE's BrowserConnectionManager: the browser extensions connected over WebSocket
// (here the in-process ChromeExtension stand-ins, all of Chrome), the browser connectors and the
// JSON-RPC server.
package com.jetbrains.browserConnection;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.io.webSocket.WebSocketServerListenerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowserConnectionManager {
  private static final BrowserConnectionManager INSTANCE = new BrowserConnectionManager();
  private final JsonRpcServer rpcServer = new JsonRpcServer();
  private final Map<Class<?>, BrowserConnector> connectors = new ConcurrentHashMap<Class<?>, BrowserConnector>();
  private final List<Client> clients = new CopyOnWriteArrayList<Client>();
  private final List<WebSocketServerListenerAdapter> listeners = new CopyOnWriteArrayList<WebSocketServerListenerAdapter>();
  private final List<AsyncResult<Client>> waiting = new ArrayList<AsyncResult<Client>>();

  public static BrowserConnectionManager getInstance() {
    return INSTANCE;
  }

  public JsonRpcServer getRpcServer() {
    return rpcServer;
  }

  public void addConnector(BrowserConnector connector) {
    connectors.put(connector.getClass(), connector);
  }

  /**
   * An extension connected and reported its version: the connectors of its browser check it; who
   * waits for the browser gets the client.
   */
  public void connected(Client client, String version) {
    for (BrowserConnector connector : connectors.values()) {
      if (connector.canHandle(BrowserQualifier.CHROME)) {
        connector.checkVersion(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME), version, null);
      }
    }
    List<AsyncResult<Client>> results;
    synchronized (waiting) {
      clients.add(client);
      results = new ArrayList<AsyncResult<Client>>(waiting);
      waiting.clear();
    }
    for (AsyncResult<Client> result : results) {
      result.setDone(client);
    }
  }

  public void disconnected(Client client) {
    clients.remove(client);
    for (WebSocketServerListenerAdapter listener : listeners) {
      listener.disconnected(client);
    }
  }

  @Nullable
  public WebBrowser getBrowser(Client client) {
    return clients.contains(client) ? WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME) : null;
  }

  // until parent is disposed
  public void addWebSocketServerListener(WebSocketServerListenerAdapter listener, Disposable parent) {
    ContainerUtil.add(listener, listeners, parent);
  }

  /**
   * The client connected last; without one, the connectors make sure the extension is installed,
   * and the result waits for it.
   */
  public AsyncResult<Client> getConnectedBrowser(WebBrowser browser, Disposable parent) {
    AsyncResult<Client> result = new AsyncResult<Client>();
    synchronized (waiting) {
      if (clients.isEmpty()) {
        waiting.add(result);
      }
      else {
        return result.setDone(clients.get(clients.size() - 1));
      }
    }
    for (BrowserConnector connector : connectors.values()) {
      if (connector.canHandle(BrowserQualifier.CHROME)) {
        connector.ensureExtensionInstalled(browser, null);
      }
    }
    return result;
  }

  public AsyncResult<Double> attachInspector(Client client, String url, boolean usePreliminaryPage) {
    return ((ChromeExtension)client).attachInspector(url, usePreliminaryPage);
  }

  @Nullable
  public Client findClient(Condition<Client> condition) {
    for (Client client : clients) {
      if (condition.value(client)) {
        return client;
      }
    }
    return null;
  }
}
