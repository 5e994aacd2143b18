// Stand-in for the IDE's XBreakpointHandler: takes the session's breakpoints of one type to the
// debugger.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointHandler<B extends XBreakpoint<?>> {
  private final Class<? extends XBreakpointType> breakpointTypeClass;

  protected XBreakpointHandler(Class<? extends XBreakpointType> breakpointTypeClass) {
    this.breakpointTypeClass = breakpointTypeClass;
  }

  public final Class<? extends XBreakpointType> getBreakpointTypeClass() {
    return breakpointTypeClass;
  }

  public abstract void registerBreakpoint(B breakpoint);

  public abstract void unregisterBreakpoint(B breakpoint, boolean temporary);
}
