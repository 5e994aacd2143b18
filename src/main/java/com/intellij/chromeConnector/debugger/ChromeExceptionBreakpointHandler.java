/*
 * Tracks the active exception breakpoints of a V8 debug process and keeps the VM's
 * break-on-exception mode in step with them: NONE with no breakpoints, UNCAUGHT when all are
 * uncaught-only, and ALL when any one catches all exceptions. When the VM stops on an exception,
 * findBreakpoint matches it to a breakpoint by the object's class name, then by its "name" or
 * "type" property, with a breakpoint that names no exception as the fallback. The breakpoint set
 * is guarded by synchronizing on itself, while the volatile mode is read and written outside that
 * lock.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties;
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ThreeState;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ExceptionCatchMode;
import org.jetbrains.debugger.ExceptionData;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

public class ChromeExceptionBreakpointHandler extends XBreakpointHandler<XBreakpoint<JavaScriptExceptionBreakpointProperties>> {
  private final V8DebugProcess debugProcess;
  private final Set<XBreakpoint<JavaScriptExceptionBreakpointProperties>> activeBreakpoints = new THashSet<XBreakpoint<JavaScriptExceptionBreakpointProperties>>();
  /**
   * The mode most recently requested from the VM; the register and unregister methods compare
   * against it to skip redundant VM calls.
   */
  private volatile ExceptionCatchMode exceptionCatchMode = ExceptionCatchMode.NONE;

  public ChromeExceptionBreakpointHandler(V8DebugProcess debugProcess) {
    super(JavaScriptExceptionBreakpointType.class);
    this.debugProcess = debugProcess;
  }

  @Override
  public void registerBreakpoint(@NotNull XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint) {
    ExceptionCatchMode newMode;
    synchronized (activeBreakpoints) {
      activeBreakpoints.add(breakpoint);
      // Only the new breakpoint decides the candidate mode; the other active breakpoints are not
      // consulted here.
      newMode = breakpoint.getProperties().getUncaughtOnly() ? ExceptionCatchMode.UNCAUGHT : ExceptionCatchMode.ALL;
    }

    // Registering never lowers the mode: UNCAUGHT then an all-exceptions breakpoint sends ALL, but
    // ALL then an uncaught-only breakpoint sends nothing.
    if (newMode == exceptionCatchMode || exceptionCatchMode == ExceptionCatchMode.ALL) {
      return;
    }

    exceptionCatchMode = newMode;
    debugProcess.getVm().setBreakOnException(newMode)
      .doWhenRejected(new Consumer<String>() {
        @Override
        public void consume(String error) {
          debugProcess.getSession().reportError("Cannot set exception catch mode : " + error);
        }
      });
  }

  @Override
  public void unregisterBreakpoint(@NotNull XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint, boolean temporary) {
    ExceptionCatchMode newMode;
    // Removal may lower the mode, so it is rebuilt from every remaining breakpoint, and any
    // breakpoint that is not uncaught-only forces ALL.
    synchronized (activeBreakpoints) {
      activeBreakpoints.remove(breakpoint);
      if (activeBreakpoints.isEmpty()) {
        newMode = ExceptionCatchMode.NONE;
      }
      else {
        newMode = ExceptionCatchMode.UNCAUGHT;
        for (XBreakpoint<JavaScriptExceptionBreakpointProperties> activeBreakpoint : activeBreakpoints) {
          if (!activeBreakpoint.getProperties().getUncaughtOnly()) {
            newMode = ExceptionCatchMode.ALL;
            break;
          }
        }
      }
    }

    if (newMode != exceptionCatchMode) {
      exceptionCatchMode = newMode;
      debugProcess.getVm().setBreakOnException(newMode);
    }
  }

  @NotNull
  public AsyncResult<XBreakpoint<?>> findBreakpoint(final @Nullable ExceptionData exceptionData) {
    if (exceptionData == null) {
      // With no exception data there is nothing to match, so the result is rejected.
      return AsyncResult.rejected();
    }

    Value exceptionValue = exceptionData.getExceptionValue();
    ObjectValue object = exceptionValue instanceof ObjectValue ? (ObjectValue)exceptionValue : null;
    if (object == null) {
      // A non-object value has no class or properties, so the lookup uses a null name, which
      // returns the first breakpoint without an exception name, subject to isSuitable.
      return AsyncResult.done(getResult(exceptionData, null));
    }

    String className = object.getClassName();
    if (className != null) {
      synchronized (activeBreakpoints) {
        for (XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint : activeBreakpoints) {
          // A class-name match must also pass isSuitable; the first one found is returned as an
          // already-completed result.
          if (className.equals(breakpoint.getProperties().getExceptionName()) && isSuitable(exceptionData, breakpoint)) {
            return new AsyncResult.Done<XBreakpoint<?>>(breakpoint);
          }
        }
      }
    }

    // Otherwise the object's properties load asynchronously; "name" is preferred over "type", and
    // the scan stops as soon as "name" is found.
    return object.getProperties().subResult(new Function<List<Variable>, XBreakpoint<?>>() {
      @Override
      public XBreakpoint<?> fun(List<Variable> variables) {
        Variable name = null;
        Variable type = null;
        for (Variable variable : variables) {
          if ("name".equals(variable.getName())) {
            name = variable;
          }
          else if ("type".equals(variable.getName())) {
            type = variable;
          }
          if (name != null) {
            break;
          }
        }

        Variable nameProperty = name == null ? type : name;
        String exceptionName = null;
        if (nameProperty != null) {
          Value value = nameProperty.getValue();
          if (value != null) {
            exceptionName = value.getValueString();
          }
        }
        return getResult(exceptionData, exceptionName);
      }
    });
  }

  private XBreakpoint<?> getResult(final ExceptionData exceptionData, @Nullable String exceptionName) {
    XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint = findActiveBreakpoint(exceptionName);
    // No match, or an uncaught-only breakpoint for a caught exception, gives a null breakpoint
    // inside a completed result.
    if (breakpoint == null || !isSuitable(exceptionData, breakpoint)) {
      //noinspection ConstantConditions
      return null;
    }
    else {
      return breakpoint;
    }
  }

  private static boolean isSuitable(final ExceptionData exceptionData, XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint) {
    // Uncaught-only breakpoints reject only exceptions known to be caught (NO); YES and UNSURE
    // both pass.
    return !breakpoint.getProperties().getUncaughtOnly() || exceptionData.isUncaught() != ThreeState.NO;
  }

  @Nullable
  private XBreakpoint<JavaScriptExceptionBreakpointProperties> findActiveBreakpoint(@Nullable String exceptionName) {
    // An exact name match wins. With a null name, the first unnamed breakpoint is returned at
    // once; otherwise the last unnamed breakpoint seen is the fallback, e.g. breakpoints (unnamed,
    // "TypeError") with "RangeError" return the unnamed one.
    XBreakpoint<JavaScriptExceptionBreakpointProperties> defaultBreakpoint = null;
    synchronized (activeBreakpoints) {
      for (XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint : activeBreakpoints) {
        String name = breakpoint.getProperties().getExceptionName();
        if (name == null) {
          defaultBreakpoint = breakpoint;
          if (exceptionName == null) {
            return defaultBreakpoint;
          }
        }
        else if (name.equals(exceptionName)) {
          return breakpoint;
        }
      }
    }
    return defaultBreakpoint;
  }
}
