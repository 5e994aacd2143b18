/*
 * Integration tests of V8DebuggerExample against V8DebugAgent over a loopback socket, with the
 * agent running lib.js and then main.js. connect starts the agent on its own thread, connects the
 * VM and consumes the first pause at lib.js:1, so each test starts paused there. The listener
 * queues suspend contexts and "changed" strings, and pause polls that queue for up to 5 seconds
 * and checks the location, so every expected pause must be taken from the queue in order. close
 * shuts the socket, the channel and its event loop group.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.*;
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import v8agent.V8DebugAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.jetbrains.debugger.StepAction.*;
import static org.jetbrains.v8.V8DebuggerExample.*;
import static org.junit.Assert.*;

/** The example's V8Vm and the agent stand-in running lib.js, then main.js. */
public class V8DebuggerExampleTest {
  /**
   * Relative paths; script looks scripts up by the absolute form.
   */
  private static final Path LIB = Path.of("src/test/resources/v8/lib.js"), MAIN = Path.of("src/test/resources/v8/main.js");
  /**
   * A blocking queue because events arrive on the network thread while the test waits.
   */
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
  private final List<String> sent = new ArrayList<String>();
  private ServerSocket server;
  private V8DebuggerExample vm;

  @Before
  public void connect() throws Exception {
    final V8DebugAgent agent = new V8DebugAgent(Arrays.asList(LIB, MAIN));
    // Port 0 picks a free port; backlog 1 suffices for the single client.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // serve ends with an IOException once close shuts the server socket, so that exception
          // is ignored.
          agent.serve(server);
        }
        catch (IOException ignored) {
        }
      }
    }).start();
    vm = new V8DebuggerExample(new DebugEventAdapter() {
      @Override
      public void suspended(@NotNull SuspendContext context) {
        events.add(context);
      }

      @Override
      public void scriptContentChanged(@NotNull Script script) {
        events.add("changed " + name(script));
      }
    }) {
      @Override
      protected boolean write(@NotNull CharSequence content) {
        sent.add(content.toString());
        // Records the message, then still sends it through super.
        return super.write(content);
      }
    };
    get(vm.connect("127.0.0.1", server.getLocalPort()));
    pause("lib.js:1 (top level)");
  }

  @After
  public void close() throws IOException {
    server.close();
    vm.channel.close();
    // Shuts the event loop group too, so its threads stop after each test.
    vm.channel.eventLoop().parent().shutdownGracefully();
  }

  /** The next pause, at "file:line function". */
  private V8SuspendContext pause(String where) throws InterruptedException {
    SuspendContext context = (SuspendContext)events.poll(5, TimeUnit.SECONDS);
    // A pause without frames maps to null, so pause(null) expects an empty stack.
    assertEquals(where, context.getTopFrame() == null ? null : where(context.getTopFrame()));
    return (V8SuspendContext)context;
  }

  private V8SuspendContext resume(StepAction action, int count, String where) throws InterruptedException {
    get(vm.getSuspendContextManager().continueVm(action, count));
    return pause(where);
  }

  private Breakpoint breakpoint(BreakpointTarget target, int line, String condition) {
    return vm.getBreakpointManager().setBreakpoint(target, line, -1, condition, 0, true);
  }

  private Script script(Path path) {
    return vm.getScriptManager().findScriptByUrl(path.toAbsolutePath().toString());
  }

  private static Map<String, Variable> variables(AsyncResult<List<Variable>> list) {
    Map<String, Variable> result = new LinkedHashMap<String, Variable>();
    // LinkedHashMap keeps the order variables arrive in, which show's expected strings depend on.
    for (Variable variable : get(list)) {
      result.put(variable.getName(), variable);
    }
    return result;
  }

  private static String show(Map<String, Variable> variables) {
    String result = "";
    for (Variable variable : variables.values()) {
      // Each entry adds a leading space, and trim removes the first.
      result += " " + variable.getName() + "=" + V8DebuggerExample.show(variable.getValue());
    }
    return result.trim();
  }

  @Test
  public void connectTriesTheSupportScriptAndLoadsScripts() {
    // evaluated globally, it fails against the agent: the backend goes on with the native commands
    assertTrue(sent.get(0).matches("\\{\"seq\":1,\"type\":\"request\",\"command\":\"evaluate\",\"arguments\":\\{\"expression\":\"try \\{.*DebugCommandProcessor.*\"global\":true.*"));
    assertFalse(vm.hasJbDebuggerSupport());
    assertEquals("3.28.73 15 NORMAL", vm.getVmVersion() + " " + script(LIB).getEndLine() + " " + script(MAIN).getType());
  }

  @Test
  public void breakpoints() throws Exception {
    Breakpoint inGreet = breakpoint(new BreakpointTarget.ScriptName(LIB.toAbsolutePath().toString()), 3, null);
    Breakpoint whenOne = breakpoint(vm.getBreakpointManager().getScriptRegExpSupport().createTarget("main\\.js$"), 3, "count == 1");
    breakpoint(new BreakpointTarget.RegExp("main\\.js$"), 5, "count == 3");
    Breakpoint inHelper = breakpoint(new BreakpointTarget.Function("helper"), 1, null);
    Breakpoint nowhere = breakpoint(new BreakpointTarget.ScriptName("/no/such.js"), 1, null);
    get(vm.getBreakpointManager().remove(breakpoint(new BreakpointTarget.ScriptTarget(script(MAIN)), 6, null)));
    get(vm.getBreakpointManager().remove(breakpoint(new BreakpointTarget.Function("nope"), 0, null)));
    get(inHelper.enabled(false).flush());
    // Breakpoint lines are zero-based while pause strings are one-based: inGreet at 3 resolves to
    // [3] and pauses at lib.js:4, and the function breakpoint on helper resolves to [7]. The count
    // of 5 is inGreet, whenOne, the line-5 regexp, inHelper and nowhere, since the two removed
    // ones are gone.
    assertEquals("[3] [7] false 5", ((BreakpointBase)inGreet).actualLines + " " + ((BreakpointBase)inHelper).actualLines + " " +
                                     nowhere.isResolved() + " " + ((Collection<?>)vm.getBreakpointManager().getBreakpoints()).size());
    get(vm.setBreakOnException(ExceptionCatchMode.ALL));
    resume(CONTINUE, 1, "main.js:3 (top level)");
    assertEquals(Arrays.asList(whenOne), resume(CONTINUE, 1, "main.js:4 (top level)").getBreakpointsHit());
    assertEquals(Arrays.asList(inGreet), resume(CONTINUE, 1, "lib.js:4 greet").getBreakpointsHit());
    // With ALL mode the throw in fail pauses at lib.js:11, reported as uncaught with message
    // #<Object>.
    ExceptionData exception = resume(CONTINUE, 1, "lib.js:11 fail").getExceptionData();
    assertEquals(ThreeState.YES + " #<Object>", exception.isUncaught() + " " + exception.getExceptionMessage());
    get(vm.setBreakOnException(ExceptionCatchMode.NONE));
    get(vm.getSuspendContextManager().continueVm(CONTINUE, 1));
    // With exception breaks off, no pause arrives within 300 ms.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void suspendResumeStepFramesAndRestart() throws Exception {
    resume(OVER, 1, "lib.js:13 (top level)");
    resume(CONTINUE, 1, "main.js:3 (top level)");
    // A count of 2 steps in twice before pausing.
    resume(IN, 2, "main.js:5 (top level)");
    resume(IN, 1, "lib.js:3 greet");
    resume(OVER, 2, "lib.js:5 greet");
    CallFrame[] frames = get(resume(IN, 1, "lib.js:8 helper").getCallFrames());
    // frames[0] is helper, frames[1] greet, and frames[2] the top level of main.js.
    assertEquals("3 main.js:5 (top level)", frames.length + " " + where(frames[2]));
    // the restarted frame is stepped into
    assertTrue(get(vm.getSuspendContextManager().restartFrame((V8CallFrame)frames[1])));
    // Restarting greet's frame pauses at its first line, lib.js:3.
    pause("lib.js:3 greet");
    resume(OUT, 1, "main.js:6 (top level)");
    // runs to the end, fail() throwing; the idle VM suspended has no frames
    get(vm.getSuspendContextManager().continueVm(CONTINUE, 1));
    // Waits until the resume has cleared the context, so suspend hits the idle VM.
    while (vm.getSuspendContextManager().getContext() != null) {
      Thread.sleep(10);
    }
    get(vm.getSuspendContextManager().suspend());
    assertEquals(0, get(pause(null).getCallFrames()).length);
  }

  @Test
  public void scopesPropertiesFunctionsStringsReceiverAndSettingValues() throws Exception {
    breakpoint(new BreakpointTarget.Function("greet"), 3, null);
    resume(CONTINUE, 1, "main.js:3 (top level)");
    V8CallFrame frame = resume(CONTINUE, 1, "lib.js:5 greet").getTopFrame();
    assertEquals("#<global>", get(frame.getReceiverVariable()).getValue().getValueString());
    List<Scope> scopes = frame.getVariableScopes();
    Map<String, Variable> locals = variables(scopes.get(0).getVariables()), globals = variables(scopes.get(1).getVariables());
    // Scope 0 holds greet's locals and scope 1 the globals.
    assertEquals("LOCAL who=\"world\" greeting=\"hi\"", scopes.get(0).getType() + " " + show(locals));
    // banner, longer than 80 characters, comes cut, then whole
    StringValue banner = (StringValue)globals.remove("banner").getValue();
    // The first value is cut at 80 characters; getFullString fetches the rest, giving 100.
    assertEquals("80 true", banner.getValueString().length() + " " + banner.isTruncated());
    get(banner.getFullString());
    assertEquals("100 false", banner.getValueString().length() + " " + banner.isTruncated());
    // banner was removed from the map above, so it is not in this string.
    assertEquals("greet=function greet() helper=function helper() fail=function fail() message=\"world\" done=true count=2 config=#<Object>", show(globals));

    Map<String, Variable> config = variables(((ObjectValue)globals.get("config").getValue()).getProperties());
    ObjectValue items = (ObjectValue)config.get("items").getValue();
    assertEquals("name=\"demo\" items=#<Array> nested=#<Object> ARRAY", show(config) + " " + items.getType());
    assertEquals("0=1 1=2 2=3 length=3", show(variables(items.getProperties())));

    FunctionValue greet = get(((FunctionValue)globals.get("greet").getValue()).resolve());
    // resolve fills in the function's details: it has scopes, and the first is GLOBAL.
    assertEquals("1 YES GLOBAL", greet.getOpenParenLine() + " " + greet.hasScopes() + " " + greet.getScopes()[0].getType());
    // The function's global scope holds every global seen from the frame.
    assertTrue(variables(greet.getScopes()[0].getVariables()).keySet().containsAll(globals.keySet()));
    assertEquals(script(LIB), get(vm.getScriptManager().getScript(greet)));

    // set through the scopes: their values are read again
    get(locals.get("greeting").getValueModifier().setValue(locals.get("greeting"), "\"hey\"", frame.getEvaluateContext()));
    get(((ValueModifier)scopes.get(1)).setValue(globals.get("count"), "7", frame.getEvaluateContext()));
    assertEquals("who=\"world\" greeting=\"hey\" 7", show(variables(scopes.get(0).getVariables())) + " " +
                                                   variables(scopes.get(1).getVariables()).get("count").getValue().getValueString());
  }

  @Test
  public void evaluateInAFrameAndGloballyWithAdditionalContext() throws Exception {
    breakpoint(new BreakpointTarget.Function("greet"), 3, null);
    resume(CONTINUE, 1, "main.js:3 (top level)");
    V8SuspendContext context = resume(CONTINUE, 1, "lib.js:5 greet");
    EvaluateContext inGreet = context.getTopFrame().getEvaluateContext(), global = vm.getEvaluateContext();
    // frames[1] is main.js's top level, where config.items[1] is 2; an object literal evaluated
    // globally has type OBJECT.
    assertEquals("world 2 OBJECT", get(inGreet.evaluate("who")).getValueString() + " " +
                                   get(get(context.getCallFrames())[1].getEvaluateContext().evaluate("config.items[1]")).getValueString() + " " +
                                   get(global.evaluate("{\"a\": [1]}")).getType());
    // who exists only inside greet, so the global evaluation fails with a ReferenceError.
    AsyncResult<Value> failed = global.evaluate("who");
    failed.waitFor(5000);
    assertEquals("ReferenceError: who is not defined", failed.getError());
    Map<String, EvaluateContextAdditionalParameter> additional = new HashMap<String, EvaluateContextAdditionalParameter>();
    // Additional parameters bind names for a single evaluation: x to a VM object, and n and u to
    // primitive values.
    additional.put("x", get(global.evaluate("config")));
    additional.put("n", new PrimitiveValue(ValueType.NUMBER, "5"));
    additional.put("u", new PrimitiveValue(ValueType.UNDEFINED, "undefined"));
    assertEquals("demo 5 UNDEFINED", get(inGreet.evaluate("x.name", additional)).getValueString() + " " +
                                     get(global.evaluate("n", additional)).getValueString() + " " + get(global.evaluate("u", additional)).getType());
  }

  @Test
  public void liveEditPreviewThenChange() throws Exception {
    resume(CONTINUE, 1, "main.js:3 (top level)");
    Script main = script(MAIN);
    String source = get(vm.getScriptManager().getSource(main)), changed = source.replace("count = 2;", "count = 20;");
    // With preview true nothing changes: the stack is untouched and the source is read back
    // unchanged.
    assertFalse(get(vm.getScriptManager().setSourceOnRemote(main, changed, true)).result.stack_modified());
    assertEquals(source, get(vm.getScriptManager().getSource(main)));
    ScriptLiveChangeResult result = get(vm.getScriptManager().setSourceOnRemote(main, changed, false));
    // The real change first queues a scriptContentChanged event and reports a modified stack.
    assertEquals("changed main.js true", events.poll(5, TimeUnit.SECONDS) + " " + result.result.stack_modified());
    // the pause is read again
    result.doRecommended();
    pause("main.js:3 (top level)");
    assertEquals(changed, get(vm.getScriptManager().getSource(main)));
    // Two steps over reach main.js:5 and run the edited line, so count reads 20.
    resume(OVER, 2, "main.js:5 (top level)");
    assertEquals("20", get(vm.getEvaluateContext().evaluate("count")).getValueString());
  }

  @Test
  public void scriptSource() throws Exception {
    // Source counts as known only after it has been fetched.
    assertFalse(vm.getScriptManager().hasSource(script(LIB)));
    assertEquals(Files.readString(LIB), get(vm.getScriptManager().getSource(script(LIB))));
    assertTrue(vm.getScriptManager().hasSource(script(LIB)));
  }
}
