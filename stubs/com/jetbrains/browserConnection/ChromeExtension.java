// Stand-in for the IDE's Chrome extension, in process, in a Chromium started with
// --remote-debugging-port: it connects (with its version) once the browser answers, leaves with
// it. Its tabs are the browser's pages (/json), each over its own websocket: it relays the IDE's
// commands to them, their replies, events and end back to the "Debugger" JSON-RPC service, and
// does Network.loadResourceForFrontend (gone from Chromium) itself.
package com.jetbrains.browserConnection;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.util.AsyncResult;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.*;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.NettyUtil;
import org.jetbrains.io.webSocket.Client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class ChromeExtension extends Client {
  // the id of commands it sends on its own; their replies stay here
  private static final int OWN_ID = 1 << 30;
  private static final Gson GSON = new Gson();

  private final String base;
  private final Map<Integer, Channel> tabs = new ConcurrentHashMap<Integer, Channel>();
  private final AtomicInteger lastTabId = new AtomicInteger();
  private volatile Channel browser;

  public ChromeExtension(int port, final String version) {
    base = "http://127.0.0.1:" + port;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          try {
            browser = connect(http("GET", "/json/version").getAsJsonObject().get("webSocketDebuggerUrl").getAsString(), 0);
            System.out.println("Chrome extension " + version + " connected");
            BrowserConnectionManager.getInstance().connected(ChromeExtension.this, version);
            return;
          }
          catch (Exception e) {
            LockSupport.parkNanos(500000000L);
          }
        }
      }
    }, "Chrome extension");
    thread.setDaemon(true);
    thread.start();
  }

  private JsonElement http(String method, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(base + path).openConnection();
    connection.setRequestMethod(method);
    try (InputStream in = connection.getInputStream()) {
      return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
  }

  /**
   * Attaches a tab showing url, a new one if none does: its id.
   */
  private int attach(String url) throws Exception {
    JsonObject page = null;
    for (JsonElement target : http("GET", "/json").getAsJsonArray()) {
      if (page == null && target.getAsJsonObject().get("url").getAsString().equals(url)) {
        page = target.getAsJsonObject();
      }
    }
    if (page == null) {
      page = http("PUT", "/json/new?" + url).getAsJsonObject();
    }
    int tabId = lastTabId.incrementAndGet();
    tabs.put(tabId, connect(page.get("webSocketDebuggerUrl").getAsString(), tabId));
    System.out.println("Chrome extension: tab " + tabId + " " + url);
    return tabId;
  }

  // the browser's websocket for tab id 0
  private Channel connect(String webSocketUrl, int tabId) throws Exception {
    URI uri = URI.create(webSocketUrl);
    final WebSocketClientHandshaker handshaker =
      WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, null, 100 << 20, true, false, 10000, false, false);
    final Tab tab = new Tab(tabId);
    Channel channel = NettyUtil.oioClientBootstrap().handler(new ChannelInitializer<Channel>() {
      @Override
      protected void initChannel(Channel channel) {
        channel.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(1 << 16), new WebSocketClientProtocolHandler(handshaker),
                                   new WebSocketFrameAggregator(100 << 20), tab);
      }
    }).connect(uri.getHost(), uri.getPort()).sync().channel();
    if (!tab.handshaken.await(10, TimeUnit.SECONDS)) {
      channel.close();
      throw new IOException("No handshake with " + webSocketUrl);
    }
    return channel;
  }

  // Inspect in IDE of the tab showing url
  public void inspect(String url) throws Exception {
    call("inspect", url, attach(url));
  }

  AsyncResult<Double> attachInspector(String url, boolean usePreliminaryPage) {
    try {
      return AsyncResult.done((double)attach(usePreliminaryPage ? "about:blank" : url));
    }
    catch (Exception e) {
      return AsyncResult.rejected(e.toString());
    }
  }

  // a call of the "Debugger" service
  private void call(Object... args) {
    JsonArray call = new JsonArray();
    call.add("Debugger");
    for (Object arg : args) {
      if (arg != null) {
        call.add(GSON.toJsonTree(arg));
      }
    }
    BrowserConnectionManager.getInstance().getRpcServer().messageReceived(this, call.toString());
  }

  // "initialized" needs nothing here
  @Override
  public boolean send(String domain, String command, @Nullable CharSequence rawPart, Object[] params) {
    int tabId = (Integer)params[0];
    Channel tab = tabs.get(tabId);
    if (tab == null) {
      return false;
    }
    if (command.equals("sendCommand")) {
      JsonObject request = JsonParser.parseString(rawPart.toString()).getAsJsonObject();
      if (request.get("method").getAsString().equals("Network.loadResourceForFrontend")) {
        loadResource(tabId, request);
        return true;
      }
      tab.pipeline().get(Tab.class).write(tab, rawPart.toString(), request);
    }
    else if (command.equals("navigate")) {
      tab.writeAndFlush(new TextWebSocketFrame("{\"id\":" + OWN_ID + ",\"method\":\"Page.navigate\",\"params\":{\"url\":" + GSON.toJson(params[1].toString()) + "}}"));
    }
    else if (command.equals("detach")) {
      tabs.remove(tabId);
      tab.close();
    }
    return tab.isActive();
  }

  // fetches the resource with the request's headers: its content and headers
  private void loadResource(final int tabId, final JsonObject request) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        JsonObject params = request.getAsJsonObject("params");
        try {
          URLConnection connection = new URL(params.get("url").getAsString()).openConnection();
          for (Map.Entry<String, JsonElement> header : params.getAsJsonObject("requestHeaders").entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue().getAsString());
          }
          JsonObject headers = new JsonObject();
          headers.addProperty("Content-Type", connection.getContentType());
          for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
              headers.addProperty(header.getKey(), header.getValue().get(0));
            }
          }
          JsonObject result = new JsonObject();
          try (InputStream in = connection.getInputStream()) {
            result.addProperty("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
          }
          result.add("responseHeaders", headers);
          call("handleResult", tabId, request.get("id"), result);
        }
        catch (IOException e) {
          call("handleError", tabId, request.get("id"), e.toString());
        }
      }
    }).start();
  }

  private class Tab extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    private final int id;
    private final CountDownLatch handshaken = new CountDownLatch(1);

    // the id of the enable whose reply is awaited
    private volatile int awaited;
    private volatile CountDownLatch answered;

    Tab(int id) {
      this.id = id;
    }

    // after an enable, waits for its reply: Chromium may answer it late, rejecting what needs it
    synchronized void write(Channel channel, String command, JsonObject request) {
      answered = new CountDownLatch(1);
      awaited = request.get("method").getAsString().endsWith(".enable") ? request.get("id").getAsInt() : 0;
      channel.writeAndFlush(new TextWebSocketFrame(command));
      if (awaited != 0) {
        Uninterruptibles.awaitUninterruptibly(answered, 10, TimeUnit.SECONDS);
      }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext context, Object event) {
      if (event == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
        handshaken.countDown();
      }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame frame) {
      JsonObject message = JsonParser.parseString(frame.text()).getAsJsonObject();
      JsonElement messageId = message.get("id");
      if (messageId != null && messageId.getAsInt() == awaited) {
        answered.countDown();
      }
      if (id == 0 || messageId != null && messageId.getAsInt() == OWN_ID) {
        return;
      }
      JsonElement error = message.get("error");
      if (messageId == null) {
        call("handleEvent", id, message.get("method"), message.get("params"));
      }
      else if (error == null) {
        call("handleResult", id, messageId, message.get("result"));
      }
      else {
        call("handleError", id, messageId, error.getAsJsonObject().get("message"));
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
      if (id == 0) {
        BrowserConnectionManager.getInstance().disconnected(ChromeExtension.this);
        return;
      }
      // a tab that ends with the browser is not detached: the extension ends too
      context.channel().eventLoop().schedule(new Runnable() {
        @Override
        public void run() {
          if (browser.isActive() && tabs.remove(id) != null) {
            call("detached", id);
          }
        }
      }, 200, TimeUnit.MILLISECONDS);
    }
  }
}
