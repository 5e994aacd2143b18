/*
 * Runs a StandaloneWipVm over an embedded channel that carries JSON in WebSocket text frames. The
 * helper in feeds a frame as if the browser sent it, out takes the next frame the VM wrote, and
 * every listener call lands as text in log. Commands are numbered from 1 per VM and answers are
 * matched by id, so each test reads the commands in order and may answer them in any order. Some
 * steps bypass the channel and call the command processor directly, using readers set up by
 * argumentsReader.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;

public class StandaloneWipVmTest {
  private final EmbeddedChannel channel = new EmbeddedChannel();
  private final List<String> log = new ArrayList<String>();
  /**
   * The last SuspendContext passed to the listener; the proxy stores it here instead of logging
   * it.
   */
  private SuspendContext context;
  /**
   * A dynamic proxy serves every DebugEventListener method. It logs the method name followed by
   * each argument, showing a Script as its URL, and returns null.
   */
  private final WipVm vm = new StandaloneWipVm((DebugEventListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DebugEventListener.class}, new InvocationHandler() {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      StringBuilder event = new StringBuilder(method.getName());
      for (Object arg : args == null ? new Object[0] : args) {
        context = arg instanceof SuspendContext ? (SuspendContext)arg : context;
        event.append(arg instanceof SuspendContext ? "" : " " + (arg instanceof Script ? ((Script)arg).getUrl() : arg));
      }
      log.add(event.toString());
      return null;
    }
  }), "http://h/index.html", channel);

  private void in(String json) {
    // Single quotes let JSON be written inside Java strings; they become double quotes before
    // sending, and out turns them back.
    channel.writeInbound(new TextWebSocketFrame(json.replace('\'', '"')));
  }

  private String out() {
    TextWebSocketFrame frame = channel.readOutbound();
    // Null when the VM has written nothing more.
    return frame == null ? null : frame.text().replace('"', '\'');
  }

  private static JsonReaderEx argumentsReader(String json) throws Exception {
    // as DebuggerService gets them: the reader stands inside the params array
    JsonReaderEx reader = new JsonReaderEx(json.replace('\'', '"'));
    // Steps over the array's leading number, leaving the reader at the params object that follows.
    reader.beginArray();
    reader.nextInt();
    return reader;
  }

  @Test
  public void commandProcessor() throws Exception {
    // Debugger.enable takes id 1, so the evaluations below get ids 2, 3 and 4.
    vm.enableDebugger();
    assertEquals("{'id':1,'method':'Debugger.enable','params':{}}", out());
    in("{'id':1,'result':{}}");

    AsyncResult<Value> sum = vm.getEvaluateContext().evaluate("1 + 2");
    assertEquals("{'id':2,'method':'Runtime.evaluate','params':{'expression':'1 + 2'}}", out());
    // The replies come back in the order 3, 2, 4, yet each reaches the right result.
    AsyncResult<Value> error = vm.getEvaluateContext().evaluate("x");
    AsyncResult<Value> thrown = vm.getEvaluateContext().evaluate("y");
    // An error object rejects the command with its message.
    in("{'id':3,'error':{'code':-32000,'message':'Cannot evaluate'}}");
    in("{'id':2,'result':{'result':{'type':'number','value':3,'description':'3'}}}");
    // A result with exceptionDetails rejects with the thrown value's description, even though the
    // response itself succeeded.
    in("{'id':4,'result':{'result':{'type':'object','subtype':'error','className':'ReferenceError','description':'ReferenceError: y','objectId':'7'}," +
       "'exceptionDetails':{'exceptionId':1,'text':'Uncaught'}}}");
    assertEquals("3", sum.getResult().getValueString());
    assertEquals("Cannot evaluate", error.getError());
    assertEquals("ReferenceError: y", thrown.getError());

    // results and errors relayed by the Chrome extension
    AsyncResult<Value> relayed = vm.getEvaluateContext().evaluate("s");
    // The evaluate took id 5 and enablePage id 6; the answers go through commandResultReceived and
    // commandErrorReceived instead of the channel and are matched by the same ids.
    ActionCallback rejected = vm.enablePage();
    vm.getCommandProcessor().commandResultReceived(5, argumentsReader("[5,{'result':{'type':'string','value':'a b'}}]"));
    vm.getCommandProcessor().commandErrorReceived(6, "No page");
    assertEquals("a b", relayed.getResult().getValueString());
    assertEquals("No page", rejected.getError());

    ActionCallback pending = vm.enableConsole();
    // Closing rejects the pending command with "Connection closed" and later commands at once, and
    // the listener hears disconnected once.
    channel.close();
    assertEquals("Connection closed", pending.getError());
    assertTrue(vm.enableConsole().isRejected());
    assertEquals("[disconnected]", log.toString());
  }

  @Test
  public void events() throws Exception {
    final List<String> frames = new ArrayList<String>();
    // A temp handler stays registered while process returns false; it returns true only for a
    // frame without a parent, so it sees F2 and the first F1 but not the later F1.
    vm.getCommandProcessor().getEventMap().addTemp(FrameNavigatedEventData.TYPE, new EventMap.TempEventHandler<FrameNavigatedEventData>() {
      @Override
      protected boolean process(FrameNavigatedEventData data, WipVm vm) {
        frames.add(data.frame().id());
        return data.frame().parentId() == null;
      }
    });
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F2','parentId':'F1','url':'http://h/frame.html'}}}");
    // A child frame's navigation does not set the VM's frame id.
    assertNull(vm.getFrameId());
    // The same event can arrive through eventEmitted; each top-frame navigation clears the scripts
    // before reporting the new URL.
    vm.getCommandProcessor().eventEmitted("Page.frameNavigated", argumentsReader("[0,{'frame':{'id':'F1','loaderId':'L1','url':'http://h/b.html'}}]"));
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F1','loaderId':'L2','url':'http://h/c.html'}}}");
    // An unknown event is ignored without any listener call.
    in("{'method':'Unknown.event','params':{}}");
    assertEquals("[F2, F1]", frames.toString());
    assertEquals("F1", vm.getFrameId());
    assertEquals("http://h/c.html", String.valueOf(vm.getCurrentUrl()));
    assertEquals("[scriptsCleared, navigated http://h/b.html, scriptsCleared, navigated http://h/c.html]", log.toString());
  }

  @Test
  public void networkManager() {
    WipNetworkManager network = vm.getNetworkManager();
    // After Network.enable, the events below record three requests, keyed by requestId.
    vm.enableNetwork();
    assertEquals("{'id':1,'method':'Network.enable','params':{}}", out());
    String response = "'response':{'url':'u','status':%s,'statusText':'%s','headers':{'Content-Type':'text/javascript'},'mimeType':'text/javascript'}";
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'1','loaderId':'L1','request':{'url':'http://h/a.js?v=1','method':'GET'," +
       "'headers':{'X-Source-Map-Request-From':'inspector'}},'initiator':{'type':'parser','url':'http://h/','lineNumber':3}}}");
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'2','loaderId':'L2','request':{'url':'http://h/data','method':'GET','headers':{}}}}");
    in("{'method':'Network.requestWillBeSent','params':{'requestId':'3','loaderId':'L1','request':{'url':'http://h/i.png','method':'GET','headers':{}}}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'1','type':'Script'," + String.format(response, "200", "OK") + "}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'2','type':'XHR'," + String.format(response, "404", "Not Found") + "}}");
    in("{'method':'Network.responseReceived','params':{'requestId':'3','type':'Script','response':{'status':200,'headers':{},'mimeType':'image/png'}}}");
    // Request 3 ends with loadingFailed, which keeps the error text.
    in("{'method':'Network.loadingFailed','params':{'requestId':'3','errorText':'net::ERR_FAILED'}}");

    // The query of the recorded URL and the fragment of the asked one are ignored, but a longer
    // name such as a.jsx is not matched.
    assertTrue(network.wasRequested("http://h/a.js"));
    assertTrue(network.wasRequested("http://h/data#x"));
    // The failed png request is not counted as requested.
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

    // A child frame's navigation keeps all requests. A top-frame navigation with loaderId L1 drops
    // request 2, which came from loader L2, and keeps requests 1 and 3 from L1.
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F9','parentId':'F1','url':'http://h/f.html'}}}");
    assertNotNull(network.getRequest("2"));
    in("{'method':'Page.frameNavigated','params':{'frame':{'id':'F1','loaderId':'L1','url':'http://h/'}}}");
    assertNull(network.getRequest("2"));
    assertNotNull(network.getRequest("1"));
    assertNotNull(network.getRequest("3"));
  }

  @Test
  public void suspendContext() {
    // Script s1 is parsed first, so the breakpoint locations below can refer to it.
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'s1','url':'http://h/a.js'}}");
    BreakpointManager breakpoints = vm.getBreakpointManager();
    final List<String> resolved = new ArrayList<String>();
    breakpoints.addBreakpointListener(new BreakpointManager.BreakpointListener() {
      @Override
      public void resolved(@NotNull Breakpoint breakpoint) {
        // actualLines holds the lines the backend resolved the breakpoint to.
        resolved.add(breakpoint.getLine() + " " + ((WipBreakpoint)breakpoint).actualLines);
      }

      @Override
      public void errorOccurred(@NotNull Breakpoint breakpoint, @Nullable String errorMessage) {
        resolved.add(breakpoint.getLine() + " " + errorMessage);
      }
    });
    // Column -1 is left out of the request, while the condition goes along.
    Breakpoint byUrl = breakpoints.setBreakpoint(new BreakpointTarget.ScriptName("http://h/a.js"), 4, -1, "x > 1", -1, true);
    assertEquals("{'id':1,'method':'Debugger.setBreakpointByUrl','params':{'lineNumber':4,'url':'http://h/a.js','condition':'x > 1'}}", out());
    // The regexp target sends urlRegex instead of url, together with the column.
    Breakpoint byRegExp = breakpoints.setBreakpoint(breakpoints.getScriptRegExpSupport().createTarget("a\\.js$"), 9, 2, null, -1, true);
    assertEquals("{'id':2,'method':'Debugger.setBreakpointByUrl','params':{'lineNumber':9,'urlRegex':'a\\\\.js$','columnNumber':2}}", out());
    // A function target gets no request; the listener receives an error at once, which is why it
    // leads the list below.
    breakpoints.setBreakpoint(new BreakpointTarget.Function("f"), 1, -1, null, -1, true);
    in("{'id':1,'result':{'breakpointId':'b1','locations':[{'scriptId':'s1','lineNumber':5,'columnNumber':2}]}}");
    in("{'id':2,'result':{'breakpointId':'b2','locations':[]}}");
    in("{'method':'Debugger.breakpointResolved','params':{'breakpointId':'b2','location':{'scriptId':'s1','lineNumber':9,'columnNumber':2}}}");
    assertEquals("[1 Unsupported breakpoint target f, 4 [5], 9 [9]]", resolved.toString());
    assertFalse(byUrl.isActualLineCorrect());

    String exception = "{'type':'object','subtype':'error','className':'TypeError','description':'TypeError: boom','objectId':'e1'}";
    String scopes = "'scopeChain':[{'type':'local','object':{'type':'object','objectId':'sc1'}},{'type':'block','object':{'type':'object','objectId':'sc2'}}]";
    in("{'method':'Debugger.paused','params':{'reason':'exception','data':" + exception + ",'callFrames':[" +
       "{'callFrameId':'c0','functionName':'f','location':{'scriptId':'s1','lineNumber':9,'columnNumber':4}," + scopes + "}," +
       "{'callFrameId':'c1','functionName':'','location':{'scriptId':'s1','lineNumber':5,'columnNumber':0},'scopeChain':[]}]}}");
    assertEquals(SuspendState.EXCEPTION, context.getState());
    assertEquals("TypeError: boom", context.getExceptionData().getExceptionMessage());
    assertEquals("TypeError", ((ObjectValue)context.getExceptionData().getExceptionValue()).getClassName());
    assertEquals("f:9", String.valueOf(context.getTopFrame()));
    assertEquals("http://h/a.js", String.valueOf(context.getScript().getUrl()));
    assertEquals(1, context.getBreakpointsHit().size());
    assertSame(byRegExp, context.getBreakpointsHit().get(0));
    assertEquals(2, context.getCallFrames().getResult().length);
    List<Scope> frameScopes = context.getTopFrame().getVariableScopes();
    assertEquals(Scope.Type.LOCAL, frameScopes.get(0).getType());
    // A block scope has no matching type and becomes UNKNOWN.
    assertEquals(Scope.Type.UNKNOWN, frameScopes.get(1).getType());

    AsyncResult<List<Variable>> variables = frameScopes.get(0).getVariables();
    // Scope variables come from Runtime.getProperties on the scope's object id, for own properties
    // only.
    assertEquals("{'id':3,'method':'Runtime.getProperties','params':{'objectId':'sc1','ownProperties':true,'accessorPropertiesOnly':false}}", out());
    in("{'id':3,'result':{'result':[{'name':'x','value':{'type':'number','value':2,'description':'2'},'writable':true,'configurable':true,'enumerable':true}," +
       "{'name':'g','get':{'type':'function','className':'Function','description':'get g()','objectId':'f1'},'set':{'type':'undefined'},'configurable':false,'enumerable':true}]}}");
    // Accessor g is listed with value null until it is evaluated; a missing writable counts as
    // false, and an undefined setter gives no setter.
    assertEquals("[x = 2, g = null]", variables.getResult().toString());
    WipProperty g = (WipProperty)variables.getResult().get(1);
    assertFalse(g.isWritable() || g.isConfigurable() || !g.isEnumerable());
    assertTrue(g.getGetter() instanceof FunctionValue);
    assertNull(g.getSetter());
    // A property built without descriptor flags defaults all three flags to true.
    WipProperty plain = new WipProperty("p", null, null, null, null, (WipObjectValue)context.getExceptionData().getExceptionValue());
    assertTrue(plain.isWritable() && plain.isConfigurable() && plain.isEnumerable());
    // Reading an accessor calls a function on the scope object, passing that same object as host,
    // and the result replaces g's value.
    g.getValueModifier().evaluateGet(g, vm.getEvaluateContext());
    assertEquals("{'id':4,'method':'Runtime.callFunctionOn','params':{'objectId':'sc1','functionDeclaration':'function(host) { return (host.g\\n); }'," +
                 "'arguments':[{'objectId':'sc1'}]}}", out());
    in("{'id':4,'result':{'result':{'type':'boolean','value':true}}}");
    assertEquals("true", g.getValue().getValueString());

    AsyncResult<Value> local = context.getTopFrame().getEvaluateContext().evaluate("x");
    // A frame's evaluate context targets its call frame id c0.
    assertEquals("{'id':5,'method':'Debugger.evaluateOnCallFrame','params':{'callFrameId':'c0','expression':'x'}}", out());
    in("{'id':5,'result':{'result':{'type':'number','value':2,'description':'2'}}}");
    assertEquals("2", local.getResult().getValueString());

    // Step over sends Debugger.stepOver. The resumed event then clears the context and marks its
    // value manager obsolete, while the scope returns the same cached variables result.
    vm.getSuspendContextManager().continueVm(StepAction.OVER, 1);
    assertEquals("{'id':6,'method':'Debugger.stepOver','params':{}}", out());
    in("{'method':'Debugger.resumed','params':{}}");
    assertNull(vm.getSuspendContextManager().getContext());
    assertTrue(variables == frameScopes.get(0).getVariables() && context.getValueManager().isObsolete());

    // An explicit pause gets its command answered first; then a paused event with reason other
    // gives a NORMAL state with no hits and no script.
    ActionCallback paused = vm.getSuspendContextManager().suspend();
    assertEquals("{'id':7,'method':'Debugger.pause','params':{}}", out());
    in("{'id':7,'result':{}}");
    in("{'method':'Debugger.paused','params':{'reason':'other','callFrames':[]}}");
    assertTrue(paused.isDone() && ((WipSuspendContext)context).isExplicitPaused());
    assertEquals(SuspendState.NORMAL, context.getState());
    assertTrue(context.getBreakpointsHit().isEmpty() && context.getScript() == null);
    // Both pauses reached suspended, and the script load logged a null source map.
    assertEquals("[scriptLoaded http://h/a.js null, suspended, resumed, suspended]", log.toString());

    // Disabling byUrl removes b1. Changing byRegExp's condition removes b2 and sends the new
    // setBreakpointByUrl only after the removal's reply (id 9), so nothing follows the two
    // removals until then.
    byUrl.enabled(false).flush();
    byRegExp.setCondition("y");
    byRegExp.flush();
    assertEquals("{'id':8,'method':'Debugger.removeBreakpoint','params':{'breakpointId':'b1'}}", out());
    assertEquals("{'id':9,'method':'Debugger.removeBreakpoint','params':{'breakpointId':'b2'}}", out());
    assertNull(out());
    in("{'id':9,'result':{}}");
    assertEquals("{'id':10,'method':'Debugger.setBreakpointByUrl','params':{'lineNumber':9,'urlRegex':'a\\\\.js$','columnNumber':2,'condition':'y'}}", out());
    // The re-set breakpoint stays unresolved until its reply comes.
    assertFalse(byRegExp.isResolved());

    // reloaded frames after the stack grew
    ActionCallback reloaded = ((WipSuspendContext)context).reloadFrames();
    // reloadFrames fetches a fresh backtrace, which replaces the frame list.
    assertEquals("{'id':11,'method':'Debugger.getBacktrace','params':{}}", out());
    in("{'id':11,'result':{'callFrames':[{'callFrameId':'c2','functionName':'g','location':{'scriptId':'s1','lineNumber':3,'columnNumber':0},'scopeChain':[]}]}}");
    assertTrue(reloaded.isDone());
    assertEquals("g:3", String.valueOf(context.getCallFrames().getResult()[0]));
  }

  @Test
  public void scripts() throws Exception {
    // A real source map file is written beside script 2's file URL, where its relative
    // sourceMapURL b.js.map resolves.
    File dir = Files.createTempDirectory("wip").toFile();
    File map = new File(dir, "b.js.map");
    Files.write(map.toPath(), "{'version':3}".getBytes(StandardCharsets.UTF_8));
    // An inline base64 data URL is decoded at parse time, shows as {} in the log, and gets no load
    // callback.
    String inline = "data:application/json;base64," + Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8));
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'1','url':'http://h/a.js','sourceMapURL':'" + inline + "'}}");
    // A script with an empty URL is named vm: followed by its id.
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'3','url':''}}");
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'4','url':'http://h/i.html','startLine':9}}");
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'5','url':'http://h/i.html','startLine':2}}");
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'2','url':'" + dir.toURI() + "b.js','sourceMapURL':'b.js.map'}}");
    WipScriptManager scripts = vm.getScriptManager();
    Script mapped = scripts.findScript("2");
    // The file-based map loads asynchronously, and waitFor blocks for up to 5000 milliseconds.
    assertTrue(scripts.getScriptSourceMapLoadCallback(mapped).waitFor(5000));
    assertNull(scripts.getScriptSourceMapLoadCallback(scripts.findScript("1")));
    assertEquals("[scriptLoaded http://h/a.js {}, scriptLoaded vm:3 null, scriptLoaded http://h/i.html null, scriptLoaded http://h/i.html null, " +
                 "scriptLoaded " + mapped.getUrl() + " null, sourceMapFound " + mapped.getUrl() + " " + map.toURI().toString().replace("file:/", "file:///") + " {'version':3}]", log.toString().replace('"', '\''));
    List<Script> document = scripts.findAndSortDocumentScriptsByUrl(scripts.findScript("4").getUrl());
    assertEquals(2, document.size());
    assertSame(scripts.findScript("5"), document.get(0));
    // The query in the looked-up URL is ignored when matching script 1.
    assertSame(scripts.findScript("1"), scripts.findScriptByUrl("http://h/a.js?v=2"));

    AsyncResult<String> source = scripts.getSource(scripts.findScript("1"));
    // Source is fetched with Debugger.getScriptSource by script id; it is the first command here,
    // so its id is 1.
    assertEquals("{'id':1,'method':'Debugger.getScriptSource','params':{'scriptId':'1'}}", out());
    in("{'id':1,'result':{'scriptSource':'var a;'}}");
    assertEquals("var a;", source.getResult());

    vm.setBreakOnException(ExceptionCatchMode.UNCAUGHT);
    // UNCAUGHT is sent as the state uncaught.
    assertEquals("{'id':2,'method':'Debugger.setPauseOnExceptions','params':{'state':'uncaught'}}", out());
  }
}
