package org.jetbrains.v8;

import com.intellij.openapi.util.ActionCallback;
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

import static org.jetbrains.v8.V8DebuggerExample.get;
import static org.junit.Assert.*;

/** V1 to V7: the example's V8Vm connected to the agent stand-in running lib.js, then main.js. */
public class V8JobsTest {
  private static final Path LIB = Path.of("src/test/resources/v8/lib.js"), MAIN = Path.of("src/test/resources/v8/main.js");
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
  private final List<String> sent = new ArrayList<String>();
  private ServerSocket server;
  private V8DebuggerExample vm;

  @Before
  public void connect() throws IOException {
    final V8DebugAgent agent = new V8DebugAgent(Arrays.asList(LIB, MAIN));
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          agent.serve(server);
        }
        catch (IOException ignored) {
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    vm = new V8DebuggerExample(new DebugEventAdapter() {
      @Override
      public void suspended(@NotNull SuspendContext context) {
        events.add(context);
      }

      @Override
      public void resumed() {
        events.add("resumed");
      }

      @Override
      public void scriptContentChanged(@NotNull Script script) {
        events.add("changed " + V8DebuggerExample.name(script));
      }
    }) {
      @Override
      protected boolean write(@NotNull CharSequence content) {
        sent.add(content.toString());
        return super.write(content);
      }
    };
    get(vm.connect("127.0.0.1", server.getLocalPort()));
  }

  @After
  public void close() throws IOException {
    server.close();
    vm.channel.close();
    vm.channel.eventLoop().parent().shutdownGracefully();
  }

  /** The next pause, at "file:line function". */
  private V8SuspendContext pause(String where) throws InterruptedException {
    Object event = events.poll(5, TimeUnit.SECONDS);
    event = "resumed".equals(event) ? events.poll(5, TimeUnit.SECONDS) : event;
    assertEquals(where, V8DebuggerExample.where(((SuspendContext)event).getTopFrame()));
    return (V8SuspendContext)event;
  }

  private V8SuspendContext resume(StepAction action, int count, String where) throws InterruptedException {
    get(vm.getSuspendContextManager().continueVm(action, count));
    return pause(where);
  }

  private Script script(Path path) {
    return vm.getScriptManager().findScriptByUrl(path.toAbsolutePath().toString());
  }

  private static String show(Value value) {
    return V8DebuggerExample.show(value);
  }

  private static Map<String, Variable> variables(Scope scope) {
    Map<String, Variable> result = new LinkedHashMap<String, Variable>();
    for (Variable variable : get(scope.getVariables())) {
      result.put(variable.getName(), variable);
    }
    return result;
  }

  @Test
  public void v1ConnectTriesTheSupportScriptLoadsScriptsAndPausesAtTheFirstStatement() throws Exception {
    // the support script was evaluated globally and failed: the backend goes on with the native commands
    assertTrue(sent.get(0), sent.get(0).matches("\\{\"seq\":1,\"type\":\"request\",\"command\":\"evaluate\",\"arguments\":\\{\"expression\":\"try \\{.*DebugCommandProcessor.*\"global\":true.*"));
    assertFalse(vm.hasJbDebuggerSupport());
    assertEquals("3.28.73", vm.getVmVersion());
    pause("lib.js:1 (top level)");
    assertEquals(15, script(LIB).getEndLine());
    assertEquals(Script.Type.NORMAL, script(MAIN).getType());
  }

  @Test
  public void v2Breakpoints() throws Exception {
    pause("lib.js:1 (top level)");
    BreakpointManager breakpoints = vm.getBreakpointManager();
    Breakpoint inGreet = breakpoints.setBreakpoint(new BreakpointTarget.ScriptName(LIB.toAbsolutePath().toString()), 3, -1, null, 0, true);
    Breakpoint whenOne = breakpoints.setBreakpoint(vm.getBreakpointManager().getScriptRegExpSupport().createTarget("main\\.js$"), 3, -1, "count == 1", 0, true);
    Breakpoint whenTwo = breakpoints.setBreakpoint(new BreakpointTarget.RegExp("main\\.js$"), 5, -1, "count == 3", 0, true);
    Breakpoint inHelper = breakpoints.setBreakpoint(new BreakpointTarget.Function("helper"), 1, -1, null, 0, true);
    Breakpoint removed = breakpoints.setBreakpoint(new BreakpointTarget.ScriptTarget(script(MAIN)), 6, -1, null, 0, true);
    Breakpoint nowhere = breakpoints.setBreakpoint(new BreakpointTarget.ScriptName("/no/such.js"), 1, -1, null, 0, true);
    Breakpoint wrong = breakpoints.setBreakpoint(new BreakpointTarget.Function("nope"), 0, -1, null, 0, true);
    get(breakpoints.remove(wrong));
    get(breakpoints.remove(removed));
    get(inHelper.enabled(false).flush());
    assertEquals(Arrays.asList(3), ((BreakpointBase)inGreet).actualLines);
    assertEquals(Arrays.asList(7), ((BreakpointBase)inHelper).actualLines);
    assertFalse(nowhere.isResolved());
    assertEquals(5, ((Collection<?>)breakpoints.getBreakpoints()).size());
    get(vm.setBreakOnException(ExceptionCatchMode.ALL));

    resume(StepAction.CONTINUE, 1, "main.js:3 (top level)");
    assertEquals(Arrays.asList(whenOne), resume(StepAction.CONTINUE, 1, "main.js:4 (top level)").getBreakpointsHit());
    assertEquals(Arrays.asList(inGreet), resume(StepAction.CONTINUE, 1, "lib.js:4 greet").getBreakpointsHit());
    ExceptionData exception = resume(StepAction.CONTINUE, 1, "lib.js:11 fail").getExceptionData();
    assertEquals(ThreeState.YES, exception.isUncaught());
    assertEquals("#<Object>", exception.getExceptionMessage());
    get(vm.setBreakOnException(ExceptionCatchMode.NONE));
    get(vm.getSuspendContextManager().continueVm(StepAction.CONTINUE, 1));
    assertEquals("resumed", events.poll(5, TimeUnit.SECONDS));
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void v3SuspendResumeStepFramesAndRestart() throws Exception {
    pause("lib.js:1 (top level)");
    resume(StepAction.OVER, 1, "lib.js:13 (top level)");
    resume(StepAction.CONTINUE, 1, "main.js:3 (top level)");
    resume(StepAction.IN, 2, "main.js:5 (top level)");
    resume(StepAction.IN, 1, "lib.js:3 greet");
    resume(StepAction.OVER, 2, "lib.js:5 greet");
    V8SuspendContext context = resume(StepAction.IN, 1, "lib.js:8 helper");
    CallFrame[] frames = get(context.getCallFrames());
    assertEquals(3, frames.length);
    assertEquals("main.js:5 (top level)", V8DebuggerExample.where(frames[2]));
    assertEquals(1, ((V8CallFrame)frames[1]).getIndex());
    // the restarted frame is stepped into
    assertTrue(get(vm.getSuspendContextManager().restartFrame((V8CallFrame)frames[1])));
    pause("lib.js:3 greet");
    resume(StepAction.OUT, 1, "main.js:6 (top level)");
    // runs to the end (fail() throws, uncaught); a suspended idle VM has no frames
    get(vm.getSuspendContextManager().continueVm(StepAction.CONTINUE, 1));
    assertEquals("resumed", events.poll(5, TimeUnit.SECONDS));
    get(vm.getSuspendContextManager().suspend());
    assertEquals(0, get(((SuspendContext)events.poll(5, TimeUnit.SECONDS)).getCallFrames()).length);
  }

  @Test
  public void v4ScopesVariablesPropertiesFunctionsStringsReceiverAndSettingAValue() throws Exception {
    pause("lib.js:1 (top level)");
    vm.getBreakpointManager().setBreakpoint(new BreakpointTarget.Function("greet"), 3, -1, null, 0, true);
    resume(StepAction.CONTINUE, 1, "main.js:3 (top level)");
    V8CallFrame frame = resume(StepAction.CONTINUE, 1, "lib.js:5 greet").getTopFrame();
    assertEquals("#<global>", show(get(frame.getReceiverVariable()).getValue()));
    List<Scope> scopes = frame.getVariableScopes();
    assertEquals(Scope.Type.LOCAL, scopes.get(0).getType());
    Map<String, Variable> locals = variables(scopes.get(0)), globals = variables(scopes.get(1));
    assertEquals("[who, greeting]", locals.keySet().toString());
    assertEquals("\"world\"", show(locals.get("who").getValue()));
    assertEquals("[greet, helper, fail, message, done, banner, count, config]", globals.keySet().toString());
    assertEquals("\"world\" 2 true", show(globals.get("message").getValue()) + " " + show(globals.get("count").getValue()) + " " + show(globals.get("done").getValue()));

    // a string longer than 80 characters comes cut, then whole
    StringValue banner = (StringValue)globals.get("banner").getValue();
    assertTrue(banner.isTruncated());
    assertEquals(80, banner.getValueString().length());
    get(banner.getFullString());
    assertEquals(100, banner.getValueString().length());
    assertFalse(banner.isTruncated());

    ObjectValue config = (ObjectValue)globals.get("config").getValue();
    Map<String, Variable> properties = new LinkedHashMap<String, Variable>();
    for (Variable variable : get(config.getProperties())) {
      properties.put(variable.getName(), variable);
    }
    assertEquals("[name, items, nested]", properties.keySet().toString());
    ObjectValue items = (ObjectValue)properties.get("items").getValue();
    assertEquals(ValueType.ARRAY, items.getType());
    assertEquals("[0 = 1, 1 = 2, 2 = 3, length = 3]", get(items.getProperties()).toString());
    // indexed properties need the support script
    assertTrue(items.getIndexedProperties(0, 3, 10, new IndexedVariablesConsumer() {
      @Override
      public void consumeRanges(@NotNull int[] ranges) {
      }

      @Override
      public void consumeVariables(@NotNull List<Variable> variables) {
      }
    }, null).isRejected());

    FunctionValue greet = get(((FunctionValue)globals.get("greet").getValue()).resolve());
    assertEquals(1, greet.getOpenParenLine());
    assertEquals(ThreeState.YES, greet.hasScopes());
    Scope functionScope = greet.getScopes()[0];
    assertEquals(Scope.Type.GLOBAL, functionScope.getType());
    assertTrue(variables(functionScope).containsKey("banner"));
    assertEquals(script(LIB), get(vm.getScriptManager().getScript(greet)));

    // set through the scope: the values are read again
    get(locals.get("greeting").getValueModifier().setValue(locals.get("greeting"), "\"hey\"", frame.getEvaluateContext()));
    get(((ValueModifier)scopes.get(1)).setValue(globals.get("count"), "7", frame.getEvaluateContext()));
    assertEquals("\"hey\"", show(variables(scopes.get(0)).get("greeting").getValue()));
    assertEquals("7", show(variables(scopes.get(1)).get("count").getValue()));
  }

  @Test
  public void v5EvaluateInAFrameAndGloballyWithAdditionalContext() throws Exception {
    pause("lib.js:1 (top level)");
    vm.getBreakpointManager().setBreakpoint(new BreakpointTarget.Function("greet"), 3, -1, null, 0, true);
    resume(StepAction.CONTINUE, 1, "main.js:3 (top level)");
    V8SuspendContext context = resume(StepAction.CONTINUE, 1, "lib.js:5 greet");
    EvaluateContext inGreet = context.getTopFrame().getEvaluateContext(), global = vm.getEvaluateContext();
    assertEquals("\"world\"", show(get(inGreet.evaluate("who"))));
    assertEquals("2", show(get(((CallFrame)get(context.getCallFrames())[1]).getEvaluateContext().evaluate("config.items[1]"))));
    assertEquals("{\"a\":[1]}", show(get(global.evaluate("{\"a\": [1]}"))).replace("#<Object>", "{\"a\":[1]}"));
    ActionCallback failed = global.evaluate("who");
    failed.waitFor(5000);
    assertEquals("ReferenceError: who is not defined", failed.getError());
    Map<String, EvaluateContextAdditionalParameter> additional = new HashMap<String, EvaluateContextAdditionalParameter>();
    additional.put("x", get(global.evaluate("config")));
    additional.put("n", new PrimitiveValue(ValueType.NUMBER, "5"));
    additional.put("u", new PrimitiveValue(ValueType.UNDEFINED, "undefined"));
    assertEquals("\"demo\"", show(get(inGreet.evaluate("x.name", additional))));
    assertEquals("5", show(get(global.evaluate("n", additional))));
    assertEquals(ValueType.UNDEFINED, get(global.evaluate("u", additional)).getType());
  }

  @Test
  public void v6LiveEditPreviewThenChange() throws Exception {
    pause("lib.js:1 (top level)");
    resume(StepAction.CONTINUE, 1, "main.js:3 (top level)");
    Script main = script(MAIN);
    String source = get(vm.getScriptManager().getSource(main)), changed = source.replace("count = 2;", "count = 20;");
    assertFalse(get(vm.getScriptManager().setSourceOnRemote(main, changed, true)).result.stack_modified());
    assertEquals(source, get(vm.getScriptManager().getSource(main)));
    ScriptLiveChangeResult result = get(vm.getScriptManager().setSourceOnRemote(main, changed, false));
    assertEquals("changed main.js", events.poll(5, TimeUnit.SECONDS));
    assertTrue(result.result.stack_modified());
    // the context is read again
    result.doRecommended();
    pause("main.js:3 (top level)");
    assertEquals(changed, get(vm.getScriptManager().getSource(main)));
    resume(StepAction.OVER, 2, "main.js:5 (top level)");
    assertEquals("20", show(get(vm.getEvaluateContext().evaluate("count"))));
  }

  @Test
  public void v7ScriptSource() throws Exception {
    pause("lib.js:1 (top level)");
    Script lib = script(LIB);
    assertFalse(vm.getScriptManager().hasSource(lib));
    assertEquals(Files.readString(LIB), get(vm.getScriptManager().getSource(lib)));
    assertTrue(vm.getScriptManager().hasSource(lib));
  }
}
