/*
 * Runs a real Chromium and the IDE together through the extension and checks debugging end to end,
 * driving the IDE with text commands and matching what it prints. ide() starts the IDE against the
 * browser's debugging port and waits for the extension to connect. source() asks the built-in
 * server for a tab's script source, by tab id and the Base64 form of the script URL. One test sets
 * and hits breakpoints, including one in TypeScript, and then closes the window. The other serves
 * a script with a SourceMap header, checks the returned source and headers, and then the browser
 * goes away.
 */
package com.intellij.idea;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.*;
import io.netty.util.CharsetUtil;
import org.jetbrains.ide.BuiltInServerManager;
import org.jetbrains.ide.HttpRequestHandler;
import org.jetbrains.io.Responses;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChromeExtensionTest {
  private static final String PAGE = Chromium.resource("chromium/page.html");

  static Ide ide(Chromium chromium) throws Exception {
    // The port is set only around the IDE's construction and cleared right after, so later IDEs do
    // not see it.
    System.setProperty("chromium.port", "" + chromium.port);
    Ide ide = new Ide();
    System.clearProperty("chromium.port");
    ide.expect("Chrome extension .* connected");
    return ide;
  }

  // The script source of the tab, by the built-in server: its status
  private static HttpURLConnection source(int tabId, String url) throws Exception {
    // The path is a fixed segment, then the tab id, then the script URL's bytes in the platform
    // charset, encoded with standard Base64.
    return (HttpURLConnection)new URL("http://127.0.0.1:" + BuiltInServerManager.getInstance().getPort() + "/FDFA6052-1C12-4655-B658-0DBF2414422D/" + tabId + "/" +
                                      Base64.getEncoder().encodeToString(url.getBytes())).openConnection();
  }

  @Test
  public void inspect() throws Exception {
    try (Chromium chromium = new Chromium(PAGE); Ide ide = ide(chromium)) {
      // c.js's and b.js's source maps reach the process once its breakpoints are set up, one at a time
      ide.run("break src/test/resources/chromium/c.ts 2").run("inspect " + PAGE).expect("Status: Connected");
      ide.expect("c.ts:2 verified");
      ide.run("break src/test/resources/chromium/a.js 1").expect("a.js:1 verified");
      // Reloading runs the page again, so the a.js:1 breakpoint is hit.
      ide.run("reload").expect("Paused at .*a.js:1");
      // no frame known: the page domain is not enabled
      assertEquals(500, source(1, PAGE).getResponseCode());
      ide.run("unbreak src/test/resources/chromium/a.js 1").run("resume").expect("c.ts:2 verified");
      ide.run("console fail(false)").expect("Paused at .*c.ts:2");
      // The printed output serves as the failure message; the match ignores case and spans lines.
      assertFalse(ide.printed(), ide.printed().matches("(?is).*(error|invalid).*"));
      ide.run("unbreak src/test/resources/chromium/c.ts 2").run("resume").run("console window.close()");
      ide.expect("Status: Detached");
    }
  }

  @Test
  public void openScriptSourceDisconnect() throws Exception {
    // Serves only /m.js, with a SourceMap header naming m.js.map; any other path falls through to
    // other handlers.
    BuiltInServerManager.getInstance().addHandler(new HttpRequestHandler() {
      @Override
      public boolean process(QueryStringDecoder decoder, FullHttpRequest request, ChannelHandlerContext context) {
        if (!decoder.path().equals("/m.js")) {
          return false;
        }
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer("tick(1);", CharsetUtil.UTF_8));
        response.headers().set("Content-Type", "text/javascript").set("SourceMap", "m.js.map");
        Responses.send(response, context.channel(), request);
        return true;
      }
    });
    try (Chromium chromium = new Chromium("about:blank"); Ide ide = ide(chromium)) {
      ide.run("break src/test/resources/chromium/a.js 4").run("open " + PAGE).expect("Status: Connected");
      ide.expect("Paused at .*a.js:4");
      ide.run("vars").expect("step = number 2");
      String script = "http://127.0.0.1:" + BuiltInServerManager.getInstance().getPort() + "/m.js";
      // The URL passed in carries a query, yet the sourceURL comment in the returned source names
      // the script without it.
      HttpURLConnection connection = source(1, script + "?v=1");
      assertEquals("tick(1);\n//# sourceURL=" + script, new String(connection.getInputStream().readAllBytes()));
      // The map name comes back in both the SourceMap and the X-SourceMap header.
      assertEquals("text/javascript m.js.map m.js.map", connection.getContentType() + " " + connection.getHeaderField("SourceMap") + " " + connection.getHeaderField("X-SourceMap"));
      // Another tab id gets a 500.
      assertEquals(500, source(2, script).getResponseCode());
      // Closing the browser during a live session ends in Disconnected, with the browser given as
      // the reason.
      chromium.close();
      ide.expect("Status: Disconnected - Disconnected \\(browser disconnected\\)");
    }
  }
}
