// Stand-in for the JavaScript debugger's LineBreakpointManager.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.SuspendContext;

import java.util.List;

public interface LineBreakpointManager {
  void registerBreakpoint(XLineBreakpoint<?> breakpoint, boolean onlySourceMappedBreakpoints);

  ActionCallback unregisterBreakpoint(XLineBreakpoint<?> breakpoint, boolean temporary);

  void setBreakpoint(XLineBreakpoint<?> breakpoint, Location location);

  ActionCallback removeAllBreakpoints();

  void setAnyFirstLineBreakpoint(boolean localFileSystem, String condition);

  @Nullable
  XLineBreakpoint<?> findTopFirstLineBreakpoint(SuspendContext context, String scriptName);

  void runToLocation(XSourcePosition position);

  void clearRunToLocationBreakpoints();

  boolean isRunToCursorBreakpoints(List<Breakpoint> breakpoints);
}
