package com.intellij.idea;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.jetbrains.wip.protocol.WipRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * Chromium Remote debugging from the stand-in IDE, against one headless Chromium opened on page.html
 * and an HTTP server of src/test/resources.
 */
public class ChromiumRemoteTest {
  /**
   * A relative file path, so "break DIR..." sets breakpoints by local file, while breakpoints
   * prefixed with http target the served URL.
   */
  private static final String DIR = "src/test/resources/chromium/";
  private static final String PAGE = Chromium.resource("chromium/page.html");
  private static Chromium chromium;
  private static HttpServer server;
  private static String http;

  @BeforeClass
  public static void start() throws Exception {
    chromium = new Chromium(PAGE);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // The request path maps directly under src/test/resources, e.g. /chromium/a.js to
        // src/test/resources/chromium/a.js; getPath drops the query, so a.js?v=1 is served from
        // a.js.
        File file = new File("src/test/resources" + exchange.getRequestURI().getPath());
        // Only names ending in .js get text/javascript; every other name, missing files included,
        // is labelled text/html.
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".js") ? "text/javascript" : "text/html");
        // A length of -1 sends no body, so a missing file such as gone.txt is answered with a bare
        // 404.
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
        if (file.isFile()) {
          Files.copy(file.toPath(), exchange.getResponseBody());
        }
        // Ends the exchange in both the 200 and the 404 case.
        exchange.close();
      }
    });
    // a page list whose first entry has no debugger URL; the second one's is here
    server.createContext("/json", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // Built on each request because the port is known only once the server is bound; the
        // second entry's socket URL points back at this server's /b, which has no file and so
        // answers 404.
        byte[] list = ("[{\"url\":\"http://a/\"},{\"url\":\"http://b/\",\"webSocketDebuggerUrl\":\"ws://127.0.0.1:" + server.getAddress().getPort() + "/b\"}]").getBytes();
        exchange.sendResponseHeaders(200, list.length);
        exchange.getResponseBody().write(list);
        exchange.close();
      }
    });
    server.start();
    // Ends in /chromium/ so tests can append file names such as page.html.
    http = "http://127.0.0.1:" + server.getAddress().getPort() + "/chromium/";
  }

  @AfterClass
  public static void end() throws Exception {
    server.stop(0);
    chromium.close();
  }

  /**
   * settings is empty or starts with a space, because it is appended directly after the port.
   */
  private static String debug(String settings) {
    return "debug ChromiumRemoteDebugType port=" + chromium.port + settings;
  }

  @Test
  public void attach() throws Exception {
    String tab = chromium.open(http + "page.html");
    try (Ide ide = new Ide()) {
      // No open page has this URL, so connecting fails before any socket is opened.
      ide.run(debug(" url=http://nowhere/")).expect("^Cannot find page http://nowhere/ to connect");
      ide.run("debug ChromiumRemoteDebugType port=" + server.getAddress().getPort() + " url=http://b/").expect("Invalid handshake response getStatus: 404");
      ide.run(debug(" url=" + http + "page.html")).expect("^Connected to /127.0.0.1:" + chromium.port);
      ide.expect("^loaded");
      // Closing the tab from outside ends the session without any IDE command.
      chromium.close(tab);
      ide.expect("^Disconnected \\(tab was closed or Web Inspector was opened\\)");
      ide.expect("^Session stopped");
      // Reassigned so that finally closes the new tab.
      tab = chromium.open(http + "page.html");
      ide.run(debug(" url=" + http + "page.html")).expect("^loaded");
      // Sends Page.crash straight through the VM's command processor, so the renderer dies during
      // the session.
      ide.vm().getCommandProcessor().send(new WipRequest("Page.crash"));
      ide.expect("^Disconnected \\(tab crashed\\)");
      ide.expect("^Session stopped");
    }
    finally {
      chromium.close(tab);
    }
  }

  // Either way the page's scripts run anew, from their first line
  @Test
  public void bootstrap() throws Exception {
    String tab = chromium.open(http + "page.html");
    try (Ide ide = new Ide()) {
      ide.run("break " + DIR + "a.js 1").run(debug(" url=" + PAGE)).expect("^Paused at .*/chromium/a.js:1$");
      ide.run("frames").expect("^#0 \\(anonymous function\\) .*/chromium/a.js:1$");
      // Swaps the file-path breakpoint for one on the served URL before debugging the http page.
      ide.run("stop").run("unbreak " + DIR + "a.js 1").run("break " + http + "a.js 1").run(debug(" url=" + http + "page.html"));
      ide.expect("^Paused at " + http + "a.js:1$");
    }
    finally {
      chromium.close(tab);
    }
  }

  @Test
  public void breakpointFramesVariables() throws Exception {
    try (Ide ide = new Ide()) {
      // Two breakpoints on one line, named once by path and once by file URL; the browser accepts
      // the first and rejects the second as a duplicate.
      ide.run("break " + DIR + "a.js 4").run("break " + Chromium.resource("chromium/a.js") + " 4").run(debug(""));
      ide.expect("^Breakpoint /.*a.js:4 verified");
      ide.expect("^Breakpoint file:.*a.js:4 invalid: Breakpoint at specified location already exists");
      ide.expect("^Paused at .*a.js:4");
      ide.run("frames").expect("^#0 tick .*a.js:4");
      ide.expect("^#1 \\(anonymous function\\) .*a.js:7");
      ide.run("vars").expect("^step = number 2");
      ide.expect("^o = Object");
      ide.run("eval o.inner * 10").expect("^= number 20");
      ide.run("eval nosuch").expect("^Error: ReferenceError: nosuch is not defined");
      ide.run("step over").expect("^Paused at .*a.js:5");
      ide.run("step out").expect("^Paused at .*a.js:7");
      // The breakpoint is removed before resuming so the loop does not pause again; count > 0
      // shows the script keeps running.
      ide.run("unbreak " + DIR + "a.js 4").run("resume").run("eval count > 0").expect("^= boolean true");
      ide.run("pause").expect("^Paused at .*a.js:7");
      ide.run("step into").expect("^Paused at .*a.js:3");
      ide.run("exception-break all").run("resume").run("console setTimeout(fail, 0, false)");
      ide.expect("^Paused at .*c.ts:2");
      // Under uncaught mode the first expected pause ends in c.ts:3, not c.ts:2, where "all" mode
      // stopped.
      ide.run("exception-break uncaught").run("resume").run("console setTimeout(fail, 0, false)").run("console setTimeout(fail, 0, true)");
      assertTrue(ide.expect("^Paused at").endsWith("c.ts:3"));
      ide.run("vars").expect("^uncaught = boolean true");
    }
  }

  @Test
  public void network() throws Exception {
    String tab = chromium.open(http + "page.html");
    try (Ide ide = new Ide()) {
      ide.run(debug(" url=" + http + "page.html")).expect("^loaded " + http + "a.js:17");
      // The fetch with the inspector source-map header must never be printed (checked below),
      // while the 404 for gone.txt is.
      ide.run("console fetch('gone.map', {headers: {'X-Source-Map-Request-From': 'inspector'}})").run("console fetch('gone.txt')");
      ide.expect("^GET " + http + "gone.txt 404 \\(Not Found\\)");
      // Port 1 is refused by the browser itself, so the error replaces an HTTP status.
      ide.run("console fetch('http://127.0.0.1:1/')").expect("^GET http://127.0.0.1:1/ net::ERR_UNSAFE_PORT");
      assertFalse(ide.printed().contains("gone.map"));
      // The served a.js?v=1 counts as requested, while the 404 gone.txt does not.
      assertTrue(ide.vm().getNetworkManager().wasRequested(http + "a.js?v=1"));
      assertFalse(ide.vm().getNetworkManager().wasRequested(http + "gone.txt"));
    }
    finally {
      chromium.close(tab);
    }
  }

  @Test
  public void console() throws Exception {
    try (Ide ide = new Ide()) {
      ide.run(debug("")).expect("^Connected");
      // Each console call in talk() is printed with its source location; the failed assert is
      // followed by a tab-separated stack line.
      ide.run("console talk()").expect("^log 1.0 Object .*a.js:9$");
      ide.expect("^group .*a.js:10$");
      ide.expect("^  inside .*a.js:11$");
      ide.expect("^Assertion failed: assert .*a.js:13$");
      ide.expect("^\ttalk\t.*a.js:13$");
      ide.expect("^error .*a.js:14$");
      ide.expect("^Console was cleared");
      ide.run("console setTimeout(fail, 0, true)").expect("^Uncaught RangeError: uncaught .*c.js:4$");
      ide.expect("^\tfail\t.*c.js:4$");
    }
  }

  @Test
  public void chromiumRemote() throws Exception {
    try (Ide ide = new Ide()) {
      // Conditional breakpoint: greet called with 'y' runs through, and only the 'x' call pauses.
      ide.run("break " + DIR + "b.ts 2 who == 'x'").run(debug("")).expect("^Breakpoint .*b.ts:2 verified");
      ide.run("console setTimeout(greet, 0, 'y')").run("console setTimeout(greet, 0, 'x')").expect("^Paused at .*b.ts:2$");
      ide.run("vars").expect("^who = string \"x\"");
      ide.run("run-to " + DIR + "a.js 4").expect("^Paused at .*a.js:4$");
      ide.run("eval window").expect("^= Window \\{location: Location\\}");
      ide.run("resume").run("console count > 0").expect("true");
      // A trailing dot asks for completions of window's members.
      ide.run("console window.").expect("^Completion: .*\\btalk\\b");
      ide.run("reload").expect("^loaded .*a.js:17");
      ide.run("stop").expect("^Session stopped");
    }
  }
}
