// Stand-in for the IDE's Responses: writes HTTP responses, keeping the connection open only when
// the request asked to.
package org.jetbrains.io;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import org.jetbrains.annotations.Nullable;

public class Responses {
  public static void addNoCache(HttpResponse response) {
    response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache, no-store, must-revalidate, max-age=0");
    response.headers().set(HttpHeaderNames.PRAGMA, "no-cache");
  }

  /**
   * An empty response with the status.
   */
  public static void sendStatus(HttpResponseStatus status, Channel channel, @Nullable HttpRequest request) {
    // Sends an empty body here, unlike the IDE's version, which writes a short HTML page naming
    // the status.
    send(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status), channel, request);
  }

  public static void send(HttpResponse response, Channel channel, @Nullable HttpRequest request) {
    boolean keepAlive = request != null && HttpUtil.isKeepAlive(request);
    if (response instanceof FullHttpResponse) {
      HttpUtil.setContentLength(response, ((FullHttpResponse)response).content().readableBytes());
    }
    HttpUtil.setKeepAlive(response, keepAlive);
    ChannelFuture future = channel.writeAndFlush(response);
    if (!keepAlive) {
      future.addListener(ChannelFutureListener.CLOSE);
    }
  }
}
