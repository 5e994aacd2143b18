/*
 * Drives V8Vm without a socket: write is overridden to record each outgoing JSON message in sent,
 * and receive hands JSON to the command processor as if the VM had sent it. respond wraps a body
 * in a successful reply to a given request seq. The listener records events as strings, and the
 * context filter rejects scripts whose context data is "other". Sequence numbers start at 1 and
 * rise by one per request, so the request with seq n is sent.get(n - 1).
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;
import org.jetbrains.io.JsonReaderEx;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class V8CommandProcessorTest {
  /**
   * sent.get(i) is the request with seq i + 1.
   */
  private final List<String> sent = new ArrayList<String>();
  private final List<String> events = new ArrayList<String>();
  private final V8Vm vm = new V8Vm(new DebugEventAdapter() {
    @Override
    public void suspended(@NotNull SuspendContext context) {
      events.add("suspended");
    }

    @Override
    public void resumed() {
      events.add("resumed");
    }

    @Override
    public void scriptLoaded(@NotNull Script script, @Nullable String sourceMapData) {
      events.add("loaded " + script.getUrl().getPath());
    }
  }, new V8ContextFilter() {
    @Override
    public boolean isContextOurs(@Nullable String contextData) {
      // Scripts reporting context "other" are dropped, which is why /b.js never reports as loaded.
      return !"other".equals(contextData);
    }
  }) {
    @Override
    protected boolean write(@NotNull CharSequence content) {
      sent.add(content.toString());
      // Reports every write as successful, so requests wait for replies fed in by the test.
      return true;
    }

    @NotNull
    @Override
    public EvaluateContext getEvaluateContext() {
      throw new UnsupportedOperationException();
    }
  };

  private void receive(String json) {
    vm.getCommandProcessor().processIncomingJson(new JsonReaderEx(json));
  }

  private void respond(int requestSeq, String rest) {
    // Replies carry seq 0; only request_seq ties them to a request.
    receive("{\"seq\":0,\"type\":\"response\",\"request_seq\":" + requestSeq + ",\"success\":true,\"running\":false," + rest + "}");
  }

  private static String script(int id, String name, String context) {
    // The script's context is a ref to handle 2, resolved through refs to its data string, which
    // the filter then checks.
    return "[{\"handle\":1,\"type\":\"script\",\"id\":" + id + ",\"name\":\"" + name + "\",\"scriptType\":2,\"lineCount\":5,\"context\":{\"ref\":2}}]," +
           "\"refs\":[{\"handle\":2,\"type\":\"context\",\"data\":\"" + context + "\"}]";
  }

  @Test
  public void repliesMatchRequestsBySequence() {
    // Three lookups send three "scripts" requests, with seq 1, 2 and 3.
    AsyncResult<Script> first = vm.getScriptManager().getOrLoadScript(5);
    AsyncResult<Script> second = vm.getScriptManager().getOrLoadScript(6);
    AsyncResult<Script> third = vm.getScriptManager().getOrLoadScript(7);
    assertEquals("{\"seq\":1,\"type\":\"request\",\"command\":\"scripts\",\"arguments\":{\"ids\":[5],\"types\":7}}", sent.get(0));
    // answered out of order; the refs of each reply are read while its callback runs
    respond(3, "\"body\":" + script(7, "/a.js", "ours"));
    // Answered, but filtered out by context: done with a null result rather than an error.
    respond(2, "\"body\":" + script(6, "/b.js", "other"));
    // A failed reply rejects the first lookup with its message.
    receive("{\"seq\":0,\"type\":\"response\",\"request_seq\":1,\"success\":false,\"message\":\"boom\",\"running\":false}");
    assertEquals(7, ((V8Script)third.getResult()).id);
    assertTrue(second.isDone());
    assertNull(second.getResult());
    assertEquals("boom", first.getError());
    assertEquals(Arrays.asList("loaded /a.js"), events);
    try {
      // With no reply being processed, asking for the last successful response throws.
      vm.getCommandProcessor().lastSuccessResponse();
      fail();
    }
    catch (IllegalStateException ignored) {
    }
  }

  @Test
  public void breakEventPausesAtBreakpointThenResumeAndSuspendWithoutFrames() {
    // Column -1 is left out of the request JSON, as the expected string shows.
    Breakpoint breakpoint = vm.getBreakpointManager().setBreakpoint(new BreakpointTarget.ScriptName("/a.js"), 2, -1, "x > 1", 0, true);
    assertEquals("{\"seq\":1,\"type\":\"request\",\"command\":\"setbreakpoint\",\"arguments\":" +
                 "{\"type\":\"script\",\"target\":\"/a.js\",\"line\":2,\"enabled\":true,\"condition\":\"x > 1\"}}", sent.get(0));
    // actual_locations resolve the breakpoint, and the VM's id 4 is tied to it.
    respond(1, "\"body\":{\"type\":\"scriptName\",\"breakpoint\":4,\"actual_locations\":[{\"line\":2,\"column\":4,\"script_id\":7}]},\"refs\":[]");
    assertTrue(breakpoint.isResolved());

    // The break names breakpoint 4 and script 7, which is not known yet, so a "scripts" request
    // with seq 2 goes out before the frame request.
    receive("{\"seq\":9,\"type\":\"event\",\"event\":\"break\",\"body\":{\"sourceLine\":2,\"script\":{\"id\":7,\"name\":\"/a.js\"},\"breakpoints\":[4]}}");
    // the unknown script is loaded first, then the top frame
    respond(2, "\"body\":" + script(7, "/a.js", "ours"));
    assertEquals("{\"seq\":3,\"type\":\"request\",\"command\":\"frame\",\"arguments\":{\"inlineRefs\":true}}", sent.get(2));
    respond(3, "\"body\":{\"index\":0,\"receiver\":{\"ref\":1},\"func\":{\"ref\":3,\"type\":\"function\",\"name\":\"\",\"inferredName\":\"f\",\"scriptId\":7}," +
               "\"script\":{\"ref\":4},\"line\":2,\"column\":4,\"scopes\":[{\"type\":1,\"index\":0}]},\"refs\":[]");
    V8SuspendContext context = vm.getSuspendContextManager().getContext();
    assertEquals(Arrays.asList("loaded /a.js", "suspended"), events);
    V8CallFrame top = context.getTopFrame();
    // The name is empty, so inferredName "f" is shown.
    assertEquals("f", top.getFunctionName());
    assertEquals(2, top.getLine());
    assertEquals(7, ((V8Script)top.getScript()).id);
    assertEquals(Arrays.asList(breakpoint), context.getBreakpointsHit());

    vm.getSuspendContextManager().continueVm(StepAction.OVER, 1);
    // StepAction.OVER is sent as stepaction "next".
    assertEquals("{\"seq\":4,\"type\":\"request\",\"command\":\"continue\",\"arguments\":{\"stepaction\":\"next\",\"stepcount\":1}}", sent.get(3));
    respond(4, "\"command\":\"continue\"");
    assertNull(vm.getSuspendContextManager().getContext());
    // After the resume the context is cleared and its values are marked obsolete.
    assertTrue(context.getValueManager().isObsolete());

    // a VM paused with no stack answers "No frames": still a pause, without frames
    ActionCallback suspended = vm.getSuspendContextManager().suspend();
    respond(5, "\"command\":\"suspend\"");
    // suspend used seq 5; the frame request with seq 6 fails with "No frames", which still counts
    // as a pause.
    receive("{\"seq\":0,\"type\":\"response\",\"request_seq\":6,\"success\":false,\"message\":\"No frames\",\"running\":false}");
    assertTrue(suspended.isDone());
    assertEquals(0, vm.getSuspendContextManager().getContext().getCallFrames().getResult().length);
    assertEquals(Arrays.asList("loaded /a.js", "suspended", "resumed", "suspended"), events);
  }
}
