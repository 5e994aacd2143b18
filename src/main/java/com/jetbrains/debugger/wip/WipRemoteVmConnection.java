/*
 * Connects to a browser's remote debugging port over HTTP, fetches the JSON list of inspectable
 * pages from /json, picks one, then upgrades the same channel to a WebSocket on that page's
 * debugger URL and builds a StandaloneWipVm on it. createVmAndConnect installs an HTTP codec and
 * the one-shot InitChannelInboundHandler. Its channelActive sends the request, messageReceived
 * parses the reply and chooses a page, and connectDebugger switches the pipeline to WebSocket
 * handling before completing the shared AsyncResult. Failures at these stages reject that result.
 * startProcessing listens for detach events and, when a bootstrap URL was given, runs
 * WipVmBootstrap before the normal processing starts.
 */
package com.jetbrains.debugger.wip;

import com.google.gson.stream.JsonReader;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.SmartList;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;
import org.jetbrains.io.NettyUtil;
import org.jetbrains.io.SimpleChannelInboundHandlerAdapter;
import org.jetbrains.rpc.MessageManager;
import org.jetbrains.wip.EventHandler;
import org.jetbrains.wip.StandaloneWipVm;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.inspector.DetachedEventData;

public class WipRemoteVmConnection extends RemoteVmConnection {
  /**
   * Page URL looked up in the /json list; when null, the first listed page is taken. It is also
   * the target that WipVmBootstrap loads when bootstrapUrl is set.
   */
  private final Url url;
  /**
   * When set, pages are matched by exact string equality with this value instead of url, and
   * startProcessing bootstraps the vm with url before the normal processing.
   */
  private final String bootstrapUrl;

  public WipRemoteVmConnection(@Nullable Url url) {
    this(url, null);
  }

  public WipRemoteVmConnection(@Nullable Url url, @Nullable String bootstrapUrl) {
    this.url = url;
    this.bootstrapUrl = bootstrapUrl;
  }

  @Nullable
  public Url getUrl() {
    return url;
  }

  @NotNull
  @Override
  protected Bootstrap createBootstrap() {
    return NettyUtil.oioClientBootstrap();
  }

  @Override
  public void createVmAndConnect(@NotNull final InetSocketAddress address, @NotNull final AsyncResult<Vm> result) {
    final int port = address.getPort();
    Bootstrap bootstrap = createBootstrap();
    bootstrap.handler(new ChannelInitializer() {
      @Override
      protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // The aggregator joins the /json reply, up to 10 * 1024 * 1024 bytes, into one
        // FullHttpResponse, so the handler below sees the whole list in a single message.
        pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(10 * 1024 * 1024));
        pipeline.addLast(new InitChannelInboundHandler(result, port));
      }
    });

    NettyUtil.connect(bootstrap, address, result, 20);
  }

  /**
   * Handles the single /json reply and then hands the channel over to the WebSocket handlers that
   * connectDebugger adds; result is completed or rejected from here.
   */
  private class InitChannelInboundHandler extends SimpleChannelInboundHandlerAdapter<FullHttpResponse> {
    private final AsyncResult<Vm> result;
    private final int port;

    public InitChannelInboundHandler(@NotNull AsyncResult<Vm> result, int port) {
      this.result = result;
      this.port = port;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
      super.channelActive(context);

      DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/json");
      // The Host header always names localhost with the connected port, whatever host the address
      // holds.
      request.headers().set(HttpHeaders.Names.HOST, "localhost:" + port);
      // Keep-alive keeps this connection open, because the same channel is reused for the
      // WebSocket handshake after the list arrives.
      request.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
      request.headers().set(HttpHeaders.Names.ACCEPT, "*/*");
      context.channel().writeAndFlush(request).addListener(new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
          if (!future.isSuccess()) {
            // A failed write rejects the result at once, since no response will come.
            rejectResult(future.cause());
          }
        }
      });
    }

    /**
     * One /json entry; only entries that carry both a url and a webSocketDebuggerUrl are turned
     * into these.
     */
    public class DebuggablePage {
      public final String url;
      public final String webSocketDebuggerUrl;

      public DebuggablePage(@NotNull String url, @NotNull String webSocketDebuggerUrl) {
        this.url = url;
        this.webSocketDebuggerUrl = webSocketDebuggerUrl;
      }
    }

    @Override
    protected void messageReceived(ChannelHandlerContext context, FullHttpResponse message) throws Exception {
      String webSocketDebuggerUrl;
      try {
        // Removed first so this handler reacts to one response only, even if parsing below throws.
        context.channel().pipeline().remove(this);

        // The body is read as UTF-8 and must be a top-level JSON array; anything else throws and
        // ends in the catch block.
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteBufInputStream(message.content()), CharsetToolkit.UTF8_CHARSET));
        reader.beginArray();

        List<DebuggablePage> debuggablePages = new SmartList<DebuggablePage>();
        while (reader.hasNext()) {
          reader.beginObject();
          String url = null;
          webSocketDebuggerUrl = null;
          while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
              url = reader.nextString();
              // Whichever of the two fields comes second adds the page. addDebuggablePage has
              // already consumed and closed the object, so the break leaves the reader at the next
              // array element.
              if (webSocketDebuggerUrl != null) {
                addDebuggablePage(reader, debuggablePages, url, webSocketDebuggerUrl);
                break;
              }
            }
            else if (name.equals("webSocketDebuggerUrl")) {
              webSocketDebuggerUrl = reader.nextString();
              if (url != null) {
                addDebuggablePage(reader, debuggablePages, url, webSocketDebuggerUrl);
                break;
              }
            }
            else {
              reader.skipValue();
            }
          }
          // An entry without both fields ends here; addDebuggablePage ends the others.
          if (url == null || webSocketDebuggerUrl == null) {
            reader.endObject();
          }
        }

        DebuggablePage page = null;
        // Here url is the connection's field, not the per-entry local. With bootstrapUrl null,
        // pages are compared by Urls.equals, with case sensitivity following the file system;
        // otherwise only an exact string match with bootstrapUrl counts.
        if (url != null) {
          for (DebuggablePage debuggablePage : debuggablePages) {
            if (bootstrapUrl == null ? Urls.equals(url, Urls.newFromEncoded(debuggablePage.url), SystemInfo.isFileSystemCaseSensitive, true) : bootstrapUrl.equals(debuggablePage.url)) {
              page = debuggablePage;
              break;
            }
          }
          if (page == null) {
            result.reject("Cannot find page " + url + " to connect");
            return;
          }
        }
        else {
          // With no URL the first listed page is used; an empty list throws here and the catch
          // rejects with "No inspectable pages".
          page = debuggablePages.get(0);
        }

        connectDebugger(page.url, page.webSocketDebuggerUrl, context);
      }
      catch (Throwable e) {
        result.reject("No inspectable pages");
        rejectResult(e);
      }
    }

    /**
     * Skips every remaining value of the current object and closes it before recording the page,
     * so the caller's loop resumes at the next array element.
     */
    private void addDebuggablePage(JsonReader reader, List<DebuggablePage> debuggablePages, String url, String webSocketDebuggerUrl) throws IOException {
      while (reader.hasNext()) {
        reader.skipValue();
      }
      reader.endObject();
      debuggablePages.add(new DebuggablePage(url, webSocketDebuggerUrl));
    }

    /**
     * Rejects with a fixed message plus the cause's message when there is one; the cause is also
     * logged as an error, but only in unit-test mode.
     */
    private void rejectResult(@Nullable Throwable cause) {
      if (cause != null && ApplicationManager.getApplication().isUnitTestMode()) {
        MessageManager.LOG.error(cause);
      }
      result.reject("Cannot get list of inspectable pages" + (cause == null ? "" : ": " + cause.getMessage()));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
      rejectResult(cause);
      context.close();
    }

    private void connectDebugger(@NotNull final String url, @NotNull String webSocketDebuggerUrl, @NotNull final ChannelHandlerContext context) {
      // Uses WebSocket version 13 on the page's debugger URL and accepts frame payloads up to 100
      // * 1024 * 1024 bytes.
      final WebSocketClientHandshaker handshaker =
        WebSocketClientHandshakerFactory.newHandshaker(URI.create(webSocketDebuggerUrl), WebSocketVersion.V13, null, false, null, 100 * 1024 * 1024, true, false, 10000, false, false);

      ChannelPipeline pipeline = context.channel().pipeline();
      // The protocol handler drives the handshake. The anonymous handler waits for
      // HANDSHAKE_COMPLETE, then removes itself and the HTTP aggregator so WebSocket frames pass
      // through, and only then creates the vm on this channel.
      pipeline.addLast(new WebSocketClientProtocolHandler(handshaker), new ChannelInboundHandlerAdapter() {
        @Override
        public void userEventTriggered(ChannelHandlerContext context, Object event) throws Exception {
          if (WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE.equals(event)) {
            context.channel().pipeline().remove(this);
            // Checked first because ChannelPipeline.remove(Class) throws when no handler of that
            // type is present.
            if (context.pipeline().get(HttpObjectAggregator.class) != null) {
              context.channel().pipeline().remove(HttpObjectAggregator.class);
            }
            StandaloneWipVm vm = new StandaloneWipVm(getDebugEventListener(), url, context.channel());
            // The debugger is enabled before setDone, so anyone waiting on result receives a vm
            // that has already sent its enable command.
            vm.enableDebugger();
            result.setDone(vm);
          }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
          rejectResult(cause);
          context.close();
        }
      });

      // The handshake is started here; on success HANDSHAKE_ISSUED is fired from this context, and
      // on failure the cause is passed down the pipeline as an exception.
      handshaker.handshake(context.channel()).addListener(new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
          if (future.isSuccess()) {
            context.fireUserEventTriggered(WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_ISSUED);
          }
          else {
            context.fireExceptionCaught(future.cause());
          }
        }
      });
    }
  }

  /**
   * The detach listener is registered before processing starts. Without bootstrapUrl, base
   * processing starts at once; with it, base processing starts only after WipVmBootstrap.init
   * reports done, and never if that callback is rejected.
   */
  @Override
  protected void startProcessing() {
    ((WipVm)vm).getCommandProcessor().getEventMap().add(DetachedEventData.TYPE, new EventHandler<DetachedEventData>() {
      // A crash closes with DISCONNECTED, any other detach reason with DETACHED; both messages
      // start with the DISCONNECTED status text.
      @Override
      public void consume(DetachedEventData data, WipVm vm) {
        // targetCrashed: tab crash
        if (data.reason().equals("targetCrashed")) {
          close(ConnectionStatus.DISCONNECTED.getStatusText() + " (tab crashed)", ConnectionStatus.DISCONNECTED);
        }
        else {
          close(ConnectionStatus.DISCONNECTED.getStatusText() + " (tab was closed or Web Inspector was opened)", ConnectionStatus.DETACHED);
        }
      }
    });

    if (bootstrapUrl == null) {
      super.startProcessing();
    }
    else {
      // A non-null bootstrapUrl relies on url having been given as well, since init needs the page
      // to load.
      assert this.url != null;
      new WipVmBootstrap((WipVm)vm).init(url).doWhenDone(new Runnable() {
        @Override
        public void run() {
          WipRemoteVmConnection.super.startProcessing();
        }
      });
    }
  }
}
