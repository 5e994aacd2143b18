/*
 * Keeps the VM's breakpoints and mirrors each change to V8 through the command processor.
 * setBreakpoint lists a V8Breakpoint at once and sends SetBreakpoint; the answer fills in its
 * actual lines and completes its number. remove, doFlush and findBreakpoints wait on or check that
 * number. Exception breaking is set with two requests joined into one callback.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.*;
import org.jetbrains.v8.protocol.*;

import java.util.ArrayList;
import java.util.List;

/**
 * The VM's breakpoints, known to V8 by the numbers it gives them.
 */
public class V8BreakpointManager extends BreakpointManagerBase<V8BreakpointManager.V8Breakpoint> {
  private final V8Vm vm;

  V8BreakpointManager(@NotNull V8Vm vm) {
    this.vm = vm;
  }

  @NotNull
  @Override
  public Breakpoint setBreakpoint(@NotNull BreakpointTarget target, int line, int column, @Nullable String condition, int ignoreCount, boolean enabled) {
    // Listed before the request is sent, so it shows even while V8 has not answered or after it
    // refuses.
    final V8Breakpoint breakpoint = new V8Breakpoint(target, line, column, condition, enabled);
    breakpoints.add(breakpoint);
    // Maps the target kind to V8's: a function expression, a script name, a script regexp or a
    // known script's id. Any other target throws IllegalArgumentException before anything is sent;
    // line, column, condition and ignore count go on the request.
    SetBreakpoint request = target.accept(new Breakpoint.TargetExtendedVisitor<SetBreakpoint>() {
      @Override
      public SetBreakpoint visitFunction(@NotNull String expression) {
        return new SetBreakpoint("function", expression);
      }

      @Override
      public SetBreakpoint visitScriptName(@NotNull String scriptName) {
        return new SetBreakpoint("script", scriptName);
      }

      @Override
      public SetBreakpoint visitScript(@NotNull Script script) {
        return new SetBreakpoint(((V8Script)script).id);
      }

      @Override
      public SetBreakpoint visitUnknown(@NotNull BreakpointTarget target) {
        throw new IllegalArgumentException("Unsupported breakpoint target " + target);
      }

      @Override
      public SetBreakpoint visitRegExp(@NotNull String regExp) {
        return new SetBreakpoint("scriptRegExp", regExp);
      }
    }).at(line, column, enabled, condition, ignoreCount);
    // The reply's actual locations are added as lines and its breakpoint number completes
    // breakpoint.number; a rejection reports the error for this breakpoint.
    vm.getCommandProcessor().send(breakpoint.number, request, new Function<SetBreakpointResult, Integer>() {
      @Override
      public Integer fun(SetBreakpointResult result) {
        for (SetBreakpointResult.Location location : result.actualLocations()) {
          breakpoint.actualLines.add(location.line());
        }
        return result.breakpoint();
      }
    }).doWhenDone(new Runnable() {
      @Override
      public void run() {
        // Resolution listeners hear only of breakpoints V8 placed.
        if (breakpoint.isResolved()) {
          notifyResolved(breakpoint);
        }
      }
    }).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        notifyError(breakpoint, error);
      }
    });
    return breakpoint;
  }

  @NotNull
  @Override
  public ActionCallback remove(@NotNull Breakpoint breakpoint) {
    // Dropped from the list at once, while the VM request waits until the number is settled.
    final AsyncResult<Integer> number = ((V8Breakpoint)breakpoint).number;
    breakpoints.remove(breakpoint);
    final ActionCallback callback = new ActionCallback();
    number.doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        // a breakpoint the VM refused is not there to clear
        if (number.isDone()) {
          vm.getCommandProcessor().send(new ClearBreakpoint(number.getResult())).notify(callback);
        }
        else {
          callback.setDone();
        }
      }
    });
    return callback;
  }

  @Nullable
  @Override
  public ScriptRegExpSupport getScriptRegExpSupport() {
    // A new support object on each call while regexp breakpoints are supported, else null.
    return vm.regExpBreakpointSupported ? new ScriptRegExpSupport() {
      @NotNull
      @Override
      public BreakpointTarget createTarget(@NotNull String regExp) {
        return new BreakpointTarget.RegExp(regExp);
      }
    } : null;
  }

  /**
   * false makes the VM pass over all breakpoints, which stay set.
   */
  @NotNull
  public ActionCallback enableBreakpoints(boolean enabled) {
    return vm.getCommandProcessor().send(new BreakpointsActive(enabled));
  }

  @NotNull
  public ActionCallback setBreakOnException(@NotNull ExceptionCatchMode catchMode) {
    // Sends two SetExceptionBreak requests: all is on only for ALL, and uncaught is on for every
    // mode but NONE. The chunk's callback completes once both are answered.
    ActionCallback.Chunk chunk = new ActionCallback.Chunk();
    chunk.add(vm.getCommandProcessor().send(new SetExceptionBreak("all", catchMode == ExceptionCatchMode.ALL)));
    chunk.add(vm.getCommandProcessor().send(new SetExceptionBreak("uncaught", catchMode != ExceptionCatchMode.NONE)));
    return chunk.create();
  }

  /**
   * The breakpoints of these V8 numbers (those of a break event).
   */
  @NotNull
  List<Breakpoint> findBreakpoints(@Nullable List<Integer> numbers) {
    List<Breakpoint> result = new ArrayList<Breakpoint>();
    for (V8Breakpoint breakpoint : breakpoints) {
      // A breakpoint whose number is still pending or was refused never matches; a null list gives
      // an empty result.
      if (numbers != null && breakpoint.number.isDone() && numbers.contains(breakpoint.number.getResult())) {
        result.add(breakpoint);
      }
    }
    return result;
  }

  /**
   * A breakpoint as known to V8; its actualLines are filled from V8's answer.
   */
  final class V8Breakpoint extends BreakpointBase {
    /**
     * Done with V8's number of the breakpoint once set.
     */
    final AsyncResult<Integer> number = new AsyncResult<Integer>();

    V8Breakpoint(@NotNull BreakpointTarget target, int line, int column, @Nullable String condition, boolean enabled) {
      super(target, line, column, condition, enabled);
    }

    @NotNull
    @Override
    protected ActionCallback doFlush() {
      final ActionCallback callback = new ActionCallback();
      // A flush before V8 numbers the breakpoint waits for the number, and a refused breakpoint
      // rejects the flush. The enabled state and condition are sent as they stand when the number
      // arrives.
      number.doWhenDone(new Consumer<Integer>() {
        @Override
        public void consume(Integer number) {
          vm.getCommandProcessor().send(new ChangeBreakpoint(number, enabled, condition)).notify(callback);
        }
      }).notifyWhenRejected(callback);
      return callback;
    }
  }
}
