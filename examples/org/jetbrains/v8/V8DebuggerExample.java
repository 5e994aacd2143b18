/*
 * Connects to a V8 debugger agent over a Netty socket, then reads commands from standard input one
 * per line, runs each against the VM and prints the results. connect installs the encoder and a
 * decoder. The decoder's first callback records the VM version, starts communication and completes
 * the returned result; each later message goes to the command processor. Every command waits
 * through get, which blocks up to five seconds and turns a timeout or rejection into
 * IllegalStateException; the main loop catches and prints it. The shared paused callback is
 * replaced before a command that may pause the VM, and the suspended listener completes it.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.*;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import org.jetbrains.annotations.*;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.*;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.v8.connection.*;
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult;
import org.jetbrains.v8.protocol.Disconnect;
import org.jetbrains.v8.value.V8ValueManager;

import java.io.*;
import java.util.*;

import static java.lang.System.out;

/** A V8Vm over a Netty channel to a V8 debugger agent, driven by commands typed one a line (README). */
public class V8DebuggerExample extends V8Vm {
  /**
   * Volatile because the command loop replaces it while the debug event listener completes it.
   */
  static volatile ActionCallback paused = new ActionCallback();
  /**
   * Set when the channel is initialized during connect; write uses it, so nothing can be written
   * before connect.
   */
  Channel channel;
  /**
   * Evaluates at global scope, since a frame index of -1 selects no call frame; eval and props use
   * it when no frame number is given.
   */
  private final V8EvaluateContext global = new V8EvaluateContext(new V8ValueManager(this)) {
    @Override
    protected int getFrameIndex() {
      return -1;
    }
  };

  public V8DebuggerExample(@NotNull DebugEventListener listener) {
    // Only contexts whose data starts with "node" count as ours; null context data never matches.
    super(listener, new V8ContextFilter() {
      @Override
      public boolean isContextOurs(@Nullable String contextData) {
        return contextData != null && contextData.startsWith("node");
      }
    });
  }

  @NotNull
  public AsyncResult<Vm> connect(@NotNull String host, int port) {
    final AsyncResult<Vm> result = new AsyncResult<Vm>();
    // A one-thread event loop group runs the channel's I/O. syncUninterruptibly blocks until the
    // TCP connection is made, but the returned result completes only after the handshake reports a
    // version.
    new Bootstrap().group(new NioEventLoopGroup(1)).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
      @Override
      protected void initChannel(Channel channel) {
        V8DebuggerExample.this.channel = channel;
        // The first consumer gets the VM version from the handshake and starts the protocol with
        // the pending result; the second gets each later JSON message and hands it to the command
        // processor.
        channel.pipeline().addLast(new V8MessageEncoder(), new V8MessageDecoder(new Consumer<String>() {
          @Override
          public void consume(String version) {
            setVmVersion(version);
            startCommunication(result);
          }
        }, new Consumer<String>() {
          @Override
          public void consume(String message) {
            getCommandProcessor().processIncomingJson(new JsonReaderEx(message));
          }
        }));
      }
    }).connect(host, port).syncUninterruptibly().channel().closeFuture().addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) {
        // Tells the command processor the connection is gone once the channel closes, whatever
        // closed it.
        getCommandProcessor().closed();
      }
    });
    return result;
  }

  @Override
  protected boolean write(@NotNull CharSequence content) {
    // Flushes at once and returns true without waiting for the write to finish.
    channel.writeAndFlush(content);
    return true;
  }

  @NotNull
  @Override
  public EvaluateContext getEvaluateContext() {
    return global;
  }

  /**
   * Waits as the callback overload does, then returns the result.
   */
  static <T> T get(AsyncResult<T> result) {
    get((ActionCallback)result);
    return result.getResult();
  }

  static void get(ActionCallback callback) {
    // Waits at most 5000 ms. A timeout throws "no answer"; a rejection throws its error text, or
    // "rejected" when the error is null.
    if (!callback.waitFor(5000) || callback.isRejected()) {
      throw new IllegalStateException(!callback.isRejected() ? "no answer" : callback.getError() == null ? "rejected" : callback.getError());
    }
  }

  static String name(Script script) {
    // Keeps the file name only, dropping everything through the last slash, so the path
    // /app/lib/util.js gives util.js; a null script gives ?.
    return script == null ? "?" : script.getUrl().getPath().replaceAll(".*/", "");
  }

  static String where(CallFrame frame) {
    return name(frame.getScript()) + ":" + (frame.getLine() + 1) + " " + (frame.getFunctionName() == null ? "(top level)" : frame.getFunctionName());
  }

  static String show(Value value) {
    // Loads the full text of a truncated string and waits for it before the value is printed.
    if (value instanceof StringValue && ((StringValue)value).isTruncated()) {
      get(((StringValue)value).getFullString());
    }
    // Only string values are quoted: "abc" for a string, 42 for a number.
    return value.getType() == ValueType.STRING ? '"' + value.getValueString() + '"' : value.getValueString();
  }

  static void print(List<Variable> variables) {
    for (Variable variable : variables) {
      out.println("  " + variable.getName() + " = " + show(variable.getValue()));
    }
  }

  /** The script of this file name; "" lists the scripts. */
  Script script(final String name) {
    // A one-element array lets the anonymous processor store the match. When several scripts share
    // a file name, the last one visited wins; null means none matched.
    final Script[] found = new Script[1];
    getScriptManager().forEachScript(new Processor<Script>() {
      @Override
      public boolean process(Script script) {
        // With an empty name every script's full path is printed, one per line; with a name
        // nothing is printed.
        out.print(name.isEmpty() ? script.getUrl().getPath() + "\n" : "");
        found[0] = name(script).equals(name) ? script : found[0];
        // Returning true keeps the iteration going over all scripts.
        return true;
      }
    });
    return found[0];
  }

  V8CallFrame frame(String index) {
    // Fails if the VM is not paused. A non-numeric index throws NumberFormatException and one past
    // the stack throws ArrayIndexOutOfBoundsException; main prints either as an error.
    CallFrame[] frames = get(getSuspendContextManager().getContextOrFail().getCallFrames());
    return (V8CallFrame)frames[Integer.parseInt(index)];
  }

  void command(String line) {
    // words[1], words[2] are "0" when not given; parts[3]: the rest of the line
    String[] words = (line + " 0 0").split("\\s+"), parts = (line + " ").split("\\s+", 4);
    // Runs for every command, using its second word; only scripts passes the empty name, which
    // prints the list. The result may be null.
    Script script = script(words[0].equals("scripts") ? "" : words[1]);
    V8SuspendContextManager contexts = getSuspendContextManager();
    // function:NAME targets a function and /re/ a script-name regexp with its slashes stripped.
    // Anything else targets a script by the full path of the matching script, or by the word
    // itself when no script matched; e.g. break util.js 10 uses the path found for util.js.
    BreakpointTarget target = words[1].startsWith("function:") ? new BreakpointTarget.Function(words[1].substring(9)) :
                              words[1].matches("/.+/") ? getBreakpointManager().getScriptRegExpSupport().createTarget(words[1].replaceAll("^/|/$", "")) :
                              new BreakpointTarget.ScriptName(script == null ? words[1] : script.getUrl().getPath());
    switch (words[0]) {
      // Prints the whole source of the script named by the second word.
      case "source" -> out.println(get(getScriptManager().getSource(script)));
      case "break" -> {
        // break <file name, /regexp/ or function:NAME> <line> [condition]
        V8BreakpointManager.V8Breakpoint breakpoint = (V8BreakpointManager.V8Breakpoint)getBreakpointManager()
          .setBreakpoint(target, Integer.parseInt(words[2]) - 1, -1, parts[3].isBlank() ? null : parts[3].trim(), 0, true);
        get(breakpoint.number);
        // Waits for V8's breakpoint number first, then reports the first actual line V8 returned,
        // shown 1-based.
        out.println(breakpoint.isResolved() ? "breakpoint at line " + (breakpoint.actualLines.get(0) + 1) : "breakpoint not resolved");
      }
      case "unbreak" -> {
        for (Breakpoint breakpoint : getBreakpointManager().getBreakpoints()) {
          // Matches every breakpoint with an equal target and the same 0-based line, so duplicates
          // set at one place are all removed.
          if (breakpoint.getTarget().equals(target) && breakpoint.getLine() == Integer.parseInt(words[2]) - 1) {
            get(getBreakpointManager().remove(breakpoint));
          }
        }
      }
      // The mode word is upper-cased into ExceptionCatchMode, so exceptions all gives ALL; an
      // unknown word throws IllegalArgumentException.
      case "exceptions" -> get(setBreakOnException(ExceptionCatchMode.valueOf(words[1].toUpperCase())));
      // A fresh paused callback is installed before the request, so only a pause after it counts.
      // Without a step word, continue uses StepAction.CONTINUE; continue over 2 asks for OVER with
      // count 2, and restart 1 restarts frame 1.
      case "suspend", "continue", "restart" -> {
        // continue [in|over|out] [count]; restart <frame>
        paused = new ActionCallback();
        get(words[0].equals("suspend") ? contexts.suspend() : words[0].equals("restart") ? contexts.restartFrame(frame(words[1])) :
            contexts.continueVm(words[1].equals("0") ? StepAction.CONTINUE : StepAction.valueOf(words[1].toUpperCase()), Integer.parseInt(words[2])));
        // Gives the listener up to 1000 ms to print where the VM stopped before the next line is
        // read; if no pause comes, the loop goes on.
        paused.waitFor(1000);
      }
      case "frames" -> {
        // The indices printed here are the ones that restart, vars, set, eval and props take.
        CallFrame[] frames = get(contexts.getContextOrFail().getCallFrames());
        for (int i = 0; i < frames.length; i++) {
          out.println("#" + i + " " + where(frames[i]));
        }
      }
      case "vars" -> {
        // The frame is looked up anew for the receiver and for the scopes; a null receiver prints
        // as undefined.
        Variable receiver = get(frame(words[1]).getReceiverVariable());
        out.println("this = " + (receiver == null ? "undefined" : show(receiver.getValue())));
        for (Scope scope : frame(words[1]).getVariableScopes()) {
          out.println(scope.getType() + " scope");
          print(get(scope.getVariables()));
        }
      }
      case "set" -> {
        // set <frame> <name> <value>, through the scope that has the variable
        for (Scope scope : frame(words[1]).getVariableScopes()) {
          for (Variable variable : get(scope.getVariables())) {
            // The new value is the rest of the line after the name, evaluated in the frame's
            // context. Every scope with a variable of that name is assigned, not only the
            // innermost.
            if (variable.getName().equals(words[2])) {
              get(((ValueModifier)scope).setValue(variable, parts[3], frame(words[1]).getEvaluateContext()));
              out.println(words[2] + " = " + show(variable.getValue()));
            }
          }
        }
      }
      case "eval", "props" -> {
        // [frame] <expression>: in the frame, else globally
        boolean inFrame = words[1].matches("\\d+");
        Value value = get((inFrame ? frame(words[1]).getEvaluateContext() : global).evaluate(line.split("\\s+", inFrame ? 3 : 2)[inFrame ? 2 : 1]));
        out.println(show(value));
        // A function is resolved, and the 1-based line of its opening parenthesis and the type of
        // its first scope are printed.
        if (words[0].equals("props") && value instanceof FunctionValue) {
          FunctionValue function = get(((FunctionValue)value).resolve());
          out.println("function at line " + (function.getOpenParenLine() + 1) + ", scope " + function.getScopes()[0].getType());
        }
        // Named properties come first, then the indexed ones, which the consumer receives either
        // as ranges or as variables and prints as they arrive.
        if (words[0].equals("props")) {
          print(get(((ObjectValue)value).getProperties()));
          out.println("indexed:");
          get(((ObjectValue)value).getIndexedProperties(0, 100, 10, new IndexedVariablesConsumer() {
            @Override
            public void consumeRanges(@NotNull int[] ranges) {
              out.println("  ranges " + Arrays.toString(ranges));
            }

            @Override
            public void consumeVariables(@NotNull List<Variable> variables) {
              print(variables);
            }
          }, null));
        }
      }
      case "edit" -> {
        // edit [preview] <file name> <line> <the line's new text>
        int at = words[1].equals("preview") ? 1 : 0;
        // A split limit of -1 keeps trailing empty lines, so joining back gives the same text
        // apart from the edited line.
        String[] lines = get(getScriptManager().getSource(script = script(words[1 + at]))).split("\n", -1);
        // The new text is the rest of the command after the line number, inner spaces kept; the
        // line number is 1-based.
        lines[Integer.parseInt(words[2 + at]) - 1] = line.split("\\s+", 4 + at)[3 + at];
        // Reset before the change, so a pause the change causes is awaited below.
        paused = new ActionCallback();
        ScriptLiveChangeResult result = get(getScriptManager().setSourceOnRemote(script, String.join("\n", lines), at == 1));
        out.println((at == 1 ? "preview" : "changed") + ", stack modified: " + result.result.stack_modified());
        // Runs the follow-up the result recommends before waiting for a pause.
        result.doRecommended();
        // Waits up to a second for a pause only when the stack was modified, otherwise just 1 ms.
        paused.waitFor(result.result.stack_modified() ? 1000 : 1);
      }
      // Nothing more to do, because the lookup above already printed the list.
      case "scripts" -> {
      }
      // An unknown word has still run the script lookup above before this message.
      default -> out.println("unknown command " + words[0]);
    }
  }

  public static void main(String[] args) throws IOException {
    // Prints each pause with its top frame and any exception message, then completes the current
    // paused callback.
    V8DebuggerExample vm = new V8DebuggerExample(new DebugEventAdapter() {
      @Override
      public void suspended(@NotNull SuspendContext context) {
        ExceptionData exception = context.getExceptionData();
        out.println("paused at " + (context.getTopFrame() == null ? "no frame" : where(context.getTopFrame())) +
                    (exception == null ? "" : ", exception " + exception.getExceptionMessage()));
        paused.setDone();
      }
    });
    get(vm.connect(args[0], Integer.parseInt(args[1])));
    // Gives a pause already in progress up to two seconds to be reported before the version line.
    paused.waitFor(2000);
    out.println("V8 " + vm.getVmVersion() + ", support script " + (vm.hasJbDebuggerSupport() ? "installed" : "not installed"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Reads until end of input or a quit line, trimming each line before it runs.
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      // A RuntimeException from a command, such as a get timeout or a bad number, is printed and
      // the loop goes on.
      try {
        vm.command(line.trim());
      }
      catch (RuntimeException e) {
        out.println("error: " + e.getMessage());
      }
    }
    get(vm.getCommandProcessor().send(new Disconnect()));
    // Ends the process once the Disconnect request is answered.
    System.exit(0);
  }
}
