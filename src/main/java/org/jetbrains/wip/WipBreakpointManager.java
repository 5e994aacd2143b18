/*
 * Keeps the debugger's breakpoints and mirrors them in the browser with
 * Debugger.setBreakpointByUrl and Debugger.removeBreakpoint. Each breakpoint records the browser's
 * id in vmId, along with its resolved locations. Locations come from the set result and from later
 * breakpointResolved events matched by that id. A changed breakpoint is removed from the browser
 * and then set again if it is enabled, so its id and locations are cleared in between. Paused
 * frames are matched back to breakpoints by the script id and line of those locations.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Consumer;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.BreakpointManagerBase;
import org.jetbrains.debugger.BreakpointTarget;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptRegExpSupport;
import org.jetbrains.wip.protocol.debugger.BreakpointResolvedEventData;
import org.jetbrains.wip.protocol.debugger.LocationValue;
import org.jetbrains.wip.protocol.debugger.RemoveBreakpoint;
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrl;
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrlResult;

/**
 * Breakpoints set by URL or URL regexp; the browser resolves them in every matching script, now
 * and as scripts load.
 */
public final class WipBreakpointManager extends BreakpointManagerBase<WipBreakpoint> implements ScriptRegExpSupport {
  private final WipVm vm;

  WipBreakpointManager(@NotNull WipVm vm) {
    this.vm = vm;
    // A single handler per manager, registered at construction. Events whose id matches no listed
    // breakpoint are ignored.
    vm.getCommandProcessor().getEventMap().add(BreakpointResolvedEventData.TYPE, new EventHandler<BreakpointResolvedEventData>() {
      @Override
      public void consume(BreakpointResolvedEventData data, WipVm vm) {
        // There is no break: every listed breakpoint whose vmId equals the event's id gets the
        // location.
        for (WipBreakpoint breakpoint : breakpoints) {
          if (data.breakpointId().equals(breakpoint.vmId)) {
            addLocation(breakpoint, data.location());
            notifyResolved(breakpoint);
          }
        }
      }
    });
  }

  @NotNull
  @Override
  public Breakpoint setBreakpoint(@NotNull BreakpointTarget target, int line, int column, @Nullable String condition, int ignoreCount, boolean enabled) {
    WipBreakpoint breakpoint = new WipBreakpoint(this, target, line, column, condition, enabled);
    // The breakpoint is listed even when disabled, so a later flush through update can set it. The
    // callback of set is not returned from here.
    breakpoints.add(breakpoint);
    if (enabled) {
      set(breakpoint);
    }
    return breakpoint;
  }

  @NotNull
  private ActionCallback set(@NotNull final WipBreakpoint breakpoint) {
    // Script names and scripts give a URL request, and regexps give a URL-regexp request. Function
    // and unknown targets give null, which is reported as an error below.
    SetBreakpointByUrl request = breakpoint.getTarget().accept(new Breakpoint.TargetExtendedVisitor<SetBreakpointByUrl>() {
      @Override
      public SetBreakpointByUrl visitScriptName(@NotNull String scriptName) {
        return create(scriptName, null);
      }

      @Override
      public SetBreakpointByUrl visitScript(@NotNull Script script) {
        return create(script.getUrl().toExternalForm(), null);
      }

      @Override
      public SetBreakpointByUrl visitRegExp(@NotNull String regExp) {
        return create(null, regExp);
      }

      @Override
      public SetBreakpointByUrl visitFunction(@NotNull String expression) {
        return null;
      }

      @Override
      public SetBreakpointByUrl visitUnknown(@NotNull BreakpointTarget target) {
        return null;
      }

      private SetBreakpointByUrl create(@Nullable String url, @Nullable String regExp) {
        return new SetBreakpointByUrl(breakpoint.getLine(), url, regExp, breakpoint.getColumn(), breakpoint.getCondition());
      }
    });
    if (request == null) {
      notifyError(breakpoint, "Unsupported breakpoint target " + breakpoint.getTarget());
      // Nothing is sent for an unsupported target, and vmId stays null.
      return ActionCallback.REJECTED;
    }

    return vm.getCommandProcessor().send(request, new Function<SetBreakpointByUrlResult, Void>() {
      @Override
      public Void fun(SetBreakpointByUrlResult result) {
        // The id is stored first, so remove and update can find the browser's copy even if no
        // location was resolved yet.
        breakpoint.vmId = result.breakpointId();
        for (LocationValue location : result.locations()) {
          addLocation(breakpoint, location);
        }
        // Resolution is reported here only when isResolved holds after adding the result's
        // locations. Otherwise a later breakpointResolved event reports it.
        if (breakpoint.isResolved()) {
          notifyResolved(breakpoint);
        }
        return null;
      }
    }).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        // On failure vmId stays null, so a later remove sends no request.
        notifyError(breakpoint, error);
      }
    });
  }

  private static void addLocation(@NotNull WipBreakpoint breakpoint, @NotNull LocationValue location) {
    breakpoint.locations.add(location);
    // actualLines keeps the browser's line numbers exactly as sent.
    breakpoint.actualLines.add(location.lineNumber());
  }

  @NotNull
  @Override
  public ActionCallback remove(@NotNull Breakpoint breakpoint) {
    // Taking it out of the list first means later resolution events no longer reach it.
    breakpoints.remove(breakpoint);
    return removeFromVm((WipBreakpoint)breakpoint);
  }

  @NotNull
  private ActionCallback removeFromVm(@NotNull WipBreakpoint breakpoint) {
    String id = breakpoint.vmId;
    // The id is cleared before sending, so a second call finds null and returns DONE without a
    // request.
    breakpoint.vmId = null;
    breakpoint.locations.clear();
    breakpoint.actualLines.clear();
    // A breakpoint that was never set, or whose set failed, has nothing to remove in the browser.
    return id == null ? ActionCallback.DONE : vm.getCommandProcessor().send(new RemoveBreakpoint(id));
  }

  @NotNull
  ActionCallback update(@NotNull final WipBreakpoint breakpoint) {
    // The browser cannot edit a breakpoint, so the old one is always removed first.
    ActionCallback removed = removeFromVm(breakpoint);
    if (!breakpoint.isEnabled()) {
      return removed;
    }
    final ActionCallback result = new ActionCallback();
    // Setting waits for the removal. For example, an enabled breakpoint with id "7" sends
    // RemoveBreakpoint("7"), then a new SetBreakpointByUrl, and result completes with the set. A
    // rejected removal rejects result without setting.
    removed.doWhenDone(new Runnable() {
      @Override
      public void run() {
        set(breakpoint).notify(result);
      }
    }).notifyWhenRejected(result);
    return result;
  }

  /**
   * The breakpoints the browser resolved at the frame's position (its line).
   */
  @NotNull
  List<Breakpoint> findRelatedBreakpoints(@NotNull WipCallFrame frame) {
    List<Breakpoint> result = new ArrayList<Breakpoint>();
    for (WipBreakpoint breakpoint : breakpoints) {
      for (LocationValue location : breakpoint.locations) {
        // Both sides use the browser's line numbering. The break adds each breakpoint at most
        // once, even if several of its locations match.
        if (location.scriptId().equals(frame.getScriptId()) && location.lineNumber() == frame.getLine()) {
          result.add(breakpoint);
          break;
        }
      }
    }
    return result;
  }

  @Nullable
  @Override
  public ScriptRegExpSupport getScriptRegExpSupport() {
    // Regexp targets are supported; createTarget builds them.
    return this;
  }

  @NotNull
  @Override
  public BreakpointTarget createTarget(@NotNull String regExp) {
    return new BreakpointTarget.RegExp(regExp);
  }
}
