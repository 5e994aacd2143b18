// Stand-in for the IDE's HttpRequestHandler: a handler of requests to the built-in server.
package org.jetbrains.ide;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;

public abstract class HttpRequestHandler {
  public boolean isSupported(FullHttpRequest request) {
    return request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD;
  }

  /**
   * Whether the URI's path is /prefix or starts with /prefix/ (case ignored).
   */
  protected static boolean checkPrefix(String uri, String prefix) {
    int end = prefix.length() + 1;
    return uri.length() >= end && uri.charAt(0) == '/' && uri.regionMatches(true, 1, prefix, 0, prefix.length()) &&
           (uri.length() == end || "/?#".indexOf(uri.charAt(end)) != -1);
  }

  public abstract boolean process(QueryStringDecoder urlDecoder, FullHttpRequest request, ChannelHandlerContext context) throws IOException;
}
