// Stand-in for the JavaScript debugger's LineBreakpointHandler.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DebugProcessImpl;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class LineBreakpointHandler extends XBreakpointHandler<XLineBreakpoint<?>> {
  private final LineBreakpointManager manager;
  private final boolean onlySourceMappedBreakpoints;
  private final Map<XLineBreakpoint<?>, List<Location>> locations = new ConcurrentHashMap<XLineBreakpoint<?>, List<Location>>();

  public LineBreakpointHandler(@NotNull Class<? extends XLineBreakpointType> breakpointTypeClass, @NotNull LineBreakpointManager manager,
                               boolean onlySourceMappedBreakpoints) {
    super(breakpointTypeClass);
    this.manager = manager;
    this.onlySourceMappedBreakpoints = onlySourceMappedBreakpoints;
  }

  public LineBreakpointManager getManager() {
    return manager;
  }

  @Override
  public void registerBreakpoint(@NotNull XLineBreakpoint<?> breakpoint) {
    manager.registerBreakpoint(breakpoint, onlySourceMappedBreakpoints);
  }

  @Override
  public void unregisterBreakpoint(@NotNull XLineBreakpoint<?> breakpoint, boolean temporary) {
    if (!temporary) {
      locations.remove(breakpoint);
    }
    manager.unregisterBreakpoint(breakpoint, temporary);
  }

  // at each VM location of its position (one at a time with sourceMapUpdated: maps may come on
  // another thread than the scripts)
  public synchronized void setBreakpoint(@NotNull DebugProcessImpl<?> process, @NotNull XLineBreakpoint<?> breakpoint) {
    List<Location> list = getLocations(process, breakpoint);
    locations.put(breakpoint, list);
    for (Location location : list) {
      manager.setBreakpoint(breakpoint, location);
    }
  }

  private static List<Location> getLocations(DebugProcessImpl<?> process, XLineBreakpoint<?> breakpoint) {
    XSourcePosition position = breakpoint.getSourcePosition();
    return SourceMapHelper.getRawLocations(process, process.getFinder().getRemoteUrls(position.getFile()), position);
  }

  // the breakpoints that a new source map gives new VM locations, with those
  @NotNull
  public synchronized List<Pair<XLineBreakpoint<?>, List<Location>>> sourceMapUpdated(@NotNull DebugProcessImpl<?> process) {
    List<Pair<XLineBreakpoint<?>, List<Location>>> result = new ArrayList<Pair<XLineBreakpoint<?>, List<Location>>>();
    for (Map.Entry<XLineBreakpoint<?>, List<Location>> entry : locations.entrySet()) {
      List<Location> list = getLocations(process, entry.getKey());
      List<Location> added = new ArrayList<Location>(list);
      added.removeAll(entry.getValue());
      if (!added.isEmpty()) {
        entry.setValue(list);
        result.add(Pair.create(entry.getKey(), added));
      }
    }
    return result;
  }
}
