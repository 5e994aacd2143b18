/*
 * Serves, over HTTP, the source of a resource loaded through a Chrome debugging session, with a
 * sourceURL comment added at its end. A request is matched by a fixed path prefix and its tab id
 * is parsed from the path. The VM for that tab is then looked up among Chrome clients, and the
 * Base64 part of the path is decoded into the resource URL. The content is fetched with a
 * loadResourceForFrontend command in the page's frame, and the reply is sent later from that
 * command's callback. A missing VM, a missing frame id or a rejected command each yield a 500
 * status.
 */
package com.intellij.chromeConnector.extension;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Base64Converter;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.UriUtil;
import com.jetbrains.browserConnection.BrowserConnectionManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.HttpRequestHandler;
import org.jetbrains.io.Responses;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.network.LoadResourceForFrontendResult;

final class ScriptSourceUrlAppender extends HttpRequestHandler {
  private final static Logger LOG = Logger.getInstance(ScriptSourceUrlAppender.class);

  private final static String UUID = "FDFA6052-1C12-4655-B658-0DBF2414422D";

  @Override
  public boolean isSupported(@NotNull FullHttpRequest request) {
    // Accepts a request only when the base check passes and checkPrefix matches its URI against
    // the UUID segment.
    return super.isSupported(request) && checkPrefix(request.uri(), UUID);
  }

  @Nullable
  private static WipVm findVm(final int tabId) {
    final Ref<WipVm> result = Ref.create();
    final BrowserConnectionManager browserConnectionManager = BrowserConnectionManager.getInstance();
    // The condition returns true once a VM has been stored. Clients that are not Chrome, or that
    // have no VM for this tab, leave result null and return false.
    browserConnectionManager.findClient(new Condition<Client>() {
      @Override
      public boolean value(Client client) {
        //noinspection ConstantConditions
        WebBrowser browser = browserConnectionManager.getBrowser(client);
        if (browser != null && browser.getFamily() == BrowserFamily.CHROME) {
          result.set(DebuggerService.getInstance().getVm(tabId, client));
        }
        return !result.isNull();
      }
    });
    return result.get();
  }

  // /<UUID>/<tabId>/<base64 encoded url>
  // todo CSP response headers?
  @Override
  public boolean process(@NotNull QueryStringDecoder urlDecoder, @NotNull final FullHttpRequest request, @NotNull ChannelHandlerContext context) {
    // With the path "/<UUID>/12/<b64>", the UUID is 36 characters, so index is 38, where the tab
    // id starts. The search for the next slash begins at 39, which finds 40, and the substring
    // from 38 to 40 is "12". The tab id is expected to be at least one character long and to be
    // followed by a slash.
    int index = UUID.length() + 2;
    int slashIndex = request.uri().indexOf('/', index + 1);
    final Channel channel = context.channel();

    // A tab id that is not a number makes parseInt throw NumberFormatException.
    int tabId = Integer.parseInt(request.uri().substring(index, slashIndex));
    WipVm vm = findVm(tabId);
    final String frameId = vm == null ? null : vm.getFrameId();
    // Returns true after the 500 so the request counts as handled here.
    if (vm == null || frameId == null) {
      Responses.sendStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR, channel, request);
      return true;
    }
    final String originalUrl = Base64Converter.decode(request.uri().substring(slashIndex + 1));

    vm.getCommandProcessor().send(vm.getNetworkManager().createLoadResourceForFrontendRequest(frameId, originalUrl), new Function<LoadResourceForFrontendResult, Void>() {
      @Override
      public Void fun(LoadResourceForFrontendResult result) {
        ByteBuf content;
        // The leading newline puts the sourceURL comment on its own line even when the content has
        // no trailing newline. The URL is passed through UriUtil.trimParameters before it is
        // added.
        content = Unpooled.copiedBuffer(result.content() + "\n//# sourceURL=" + UriUtil.trimParameters(originalUrl), CharsetUtil.UTF_8);
        DefaultHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
        Responses.addNoCache(response);
        // The content type is copied from the headers of the loaded resource.
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, result.responseHeaders().get(HttpHeaders.Names.CONTENT_TYPE));
        // todo css map
        String sourceMap = ObjectUtils.chooseNotNull(result.responseHeaders().get("X-SourceMap"), result.responseHeaders().get("SourceMap"));
        if (!StringUtil.isEmpty(sourceMap)) {
          response.headers().set("X-SourceMap", sourceMap);
          response.headers().set("SourceMap", sourceMap);
        }
        Responses.send(response, channel, request);
        return null;
      }
    }).doWhenRejected(new Runnable() {
      @Override
      public void run() {
        Responses.sendStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR, channel, request);
      }
    });
    // Returns true at once; the response itself is written later by the command callback or the
    // rejection handler.
    return true;
  }
}
