// Stand-in for the IDE's BuiltInServerManager: the IDE's built-in HTTP server, on 127.0.0.1 at the
// port of the system property "builtInServer.port" or a free one, started on first use. The
// handlers the start hands it (plugin.xml's httpRequestHandler) serve; 404 when none takes a
// request, 500 when one fails.
package org.jetbrains.ide;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.jetbrains.io.Responses;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuiltInServerManager {
  private static final BuiltInServerManager INSTANCE = new BuiltInServerManager();
  private final List<HttpRequestHandler> handlers = new CopyOnWriteArrayList<HttpRequestHandler>();
  private int port;

  public static BuiltInServerManager getInstance() {
    return INSTANCE;
  }

  public void addHandler(HttpRequestHandler handler) {
    handlers.add(handler);
  }

  public synchronized int getPort() {
    if (port == 0) {
      // Starts the server on the first call, not with the IDE. Without the builtInServer.port
      // property it binds a free port that the system picks, where the IDE's server defaults to
      // port 63342.
      Channel server = new ServerBootstrap().group(new NioEventLoopGroup(2, new DefaultThreadFactory("built-in server", true)))
        .channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
          @Override
          protected void initChannel(Channel channel) {
            channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new SimpleChannelInboundHandler<FullHttpRequest>() {
              @Override
              protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
                HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
                try {
                  for (HttpRequestHandler handler : handlers) {
                    if (handler.isSupported(request) && handler.process(new QueryStringDecoder(request.uri()), request, context)) {
                      return;
                    }
                  }
                }
                catch (Exception e) {
                  status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                }
                Responses.sendStatus(status, context.channel(), request);
              }
            });
          }
        }).bind("127.0.0.1", Integer.getInteger("builtInServer.port", 0)).syncUninterruptibly().channel();
      port = ((InetSocketAddress)server.localAddress()).getPort();
    }
    return port;
  }
}
