package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Function;
import com.intellij.util.Url;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.wip.protocol.page.AddScriptToEvaluateOnLoad;
import org.jetbrains.wip.protocol.page.AddScriptToEvaluateOnLoadResult;
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData;
import org.jetbrains.wip.protocol.runtime.ReleaseObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;

public class StandaloneWipVmTest {
  private final EmbeddedChannel channel = new EmbeddedChannel();
  private final List<String> log = new ArrayList<String>();
  private SuspendContext context;
  private final WipVm vm = new StandaloneWipVm(new DebugEventAdapter() {
    @Override
    public void suspended(@NotNull SuspendContext context) {
      StandaloneWipVmTest.this.context = context;
      log.add("suspended");
    }

    @Override
    public void resumed() {
      log.add("resumed");
    }

    @Override
    public void scriptLoaded(@NotNull Script script, @Nullable String sourceMapData) {
      log.add("loaded " + script.getUrl() + " " + sourceMapData);
    }

    @Override
    public void scriptsCleared() {
      log.add("cleared");
    }

    @Override
    public void sourceMapFound(@NotNull Script script, @Nullable Url sourceMapUrl, @NotNull String sourceMapData) {
      log.add("map " + sourceMapUrl + " " + sourceMapData);
    }

    @Override
    public void navigated(String newUrl) {
      log.add("navigated " + newUrl);
    }

    @Override
    public void disconnected() {
      log.add("disconnected");
    }
  }, "http://h/index.html", channel);

  private void in(String json) {
    channel.writeInbound(new TextWebSocketFrame(json.replace('\'', '"')));
  }

  private String out() {
    TextWebSocketFrame frame = channel.readOutbound();
    return frame == null ? null : frame.text().replace('"', '\'');
  }

  private static JsonReaderEx argumentsReader(String json) throws Exception {
    // as DebuggerService gets them: the reader stands inside the params array
    JsonReaderEx reader = new JsonReaderEx(json.replace('\'', '"'));
    reader.beginArray();
    reader.nextInt();
    return reader;
  }

  @Test
  public void commandProcessor() throws Exception {
    vm.enableDebugger();
    assertEquals("{'id':1,'method':'Debugger.enable','params':{}}", out());

    AsyncResult<Value> sum = vm.getEvaluateContext().evaluate("1 + 2");
    assertEquals("{'id':2,'method':'Runtime.evaluate','params':{'expression':'1 + 2'}}", out());
    AsyncResult<Value> error = vm.getEvaluateContext().evaluate("x");
    AsyncResult<Value> thrown = vm.getEvaluateContext().evaluate("y");
    in("{'id':3,'error':{'code':-32000,'message':'Cannot evaluate'}}");
    in("{'id':2,'result':{'result':{'type':'number','value':3,'description':'3'}}}");
    in("{'id':4,'result':{'result':{'type':'object','subtype':'error','className':'ReferenceError','description':'ReferenceError: y','objectId':'7'}," +
       "'exceptionDetails':{'exceptionId':1,'text':'Uncaught'}}}");
    assertEquals("3", sum.getResult().getValueString());
    assertEquals("Cannot evaluate", error.getError());
    assertEquals("ReferenceError: y", thrown.getError());

    // results and errors relayed by the Chrome extension
    AsyncResult<String> added = vm.getCommandProcessor().send(new AddScriptToEvaluateOnLoad("window.stop();"), new Function<AddScriptToEvaluateOnLoadResult, String>() {
      @Override
      public String fun(AddScriptToEvaluateOnLoadResult result) {
        return result.identifier();
      }
    });
    ActionCallback released = vm.getCommandProcessor().send(new ReleaseObject("7"));
    vm.getCommandProcessor().commandResultReceived(5, argumentsReader("[5,{'identifier':'s1'}]"));
    vm.getCommandProcessor().commandErrorReceived(6, "No object");
    assertEquals("s1", added.getResult());
    assertEquals("No object", released.getError());

    ActionCallback pending = vm.enablePage();
    channel.close();
    assertEquals("Connection closed", pending.getError());
    assertTrue(vm.enableConsole().isRejected());
    assertEquals("[disconnected]", log.toString());
  }

  @Test
  public void events() throws Exception {
    final List<String> frames = new ArrayList<String>();
    vm.getCommandProcessor().getEventMap().addTemp(FrameNavigatedEventData.TYPE, new EventMap.TempEventHandler<FrameNavigatedEventData>() {
      @Override
      protected boolean process(FrameNavigatedEventData data, WipVm vm) {
        frames.add(data.frame().id());
        return data.frame().parentId() == null;
      }
    });
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F2','parentId':'F1','url':'http://h/frame.html'}}}");
    assertNull(vm.getFrameId());
    vm.getCommandProcessor().eventEmitted("Page.frameNavigated", argumentsReader("[0,{'frame':{'id':'F1','loaderId':'L1','url':'http://h/b.html'}}]"));
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F1','loaderId':'L2','url':'http://h/c.html'}}}");
    in("{'method':'Unknown.event','params':{}}");
    assertEquals("[F2, F1]", frames.toString());
    assertEquals("F1", vm.getFrameId());
    assertEquals("http://h/c.html", String.valueOf(vm.getCurrentUrl()));
    assertEquals("[cleared, navigated http://h/b.html, cleared, navigated http://h/c.html]", log.toString());
  }

  @Test
  public void networkManager() {
    WipNetworkManager network = vm.getNetworkManager();
    vm.enableNetwork();
    assertEquals("{'id':1,'method':'Network.enable','params':{}}", out());
    String response = "'response':{'url':'u','status':%s,'statusText':'%s','headers':{'Content-Type':'text/javascript'},'mimeType':'text/javascript'}";
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'1','loaderId':'F1','request':{'url':'http://h/a.js?v=1','method':'GET'," +
       "'headers':{'X-Source-Map-Request-From':'inspector'}},'initiator':{'type':'parser','url':'http://h/','lineNumber':3}}}");
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'2','loaderId':'L2','request':{'url':'http://h/data','method':'GET','headers':{}}}}");
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'3','loaderId':'F1','request':{'url':'http://h/i.png','method':'GET','headers':{}}}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'1','type':'Script'," + String.format(response, "200", "OK") + "}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'2','type':'XHR'," + String.format(response, "404", "Not Found") + "}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'3','type':'Script','response':{'status':200,'headers':{},'mimeType':'image/png'}}}");
    in("{'method':'Network.loadingFailed','params':{'requestId':'3','errorText':'net::ERR_FAILED'}}");

    assertTrue(network.wasRequested("http://h/a.js"));
    assertTrue(network.wasRequested("http://h/data#x"));
    assertFalse(network.wasRequested("http://h/i.png"));
    assertFalse(network.wasRequested("http://h/a.jsx"));
    WipNetworkManager.RequestInfo script = network.getRequest("1");
    assertTrue(script.isSourceMapRequest());
    assertEquals(3, (int)script.initiator.lineNumber());
    assertEquals(404, network.getRequest("2").getStatusCode());
    assertEquals("Not Found", network.getRequest("2").getStatusText());
    assertFalse(network.getRequest("2").isSourceMapRequest() || network.getRequest("2").isFailed());
    assertEquals("net::ERR_FAILED", network.getRequest("3").getFailDescription());
    assertNull(network.getRequest(""));

    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F9','parentId':'F1','url':'http://h/f.html'}}}");
    assertNotNull(network.getRequest("2"));
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F1','url':'http://h/'}}}");
    assertNull(network.getRequest("2"));
    assertNotNull(network.getRequest("1"));
    assertNotNull(network.getRequest("3"));
  }
}
