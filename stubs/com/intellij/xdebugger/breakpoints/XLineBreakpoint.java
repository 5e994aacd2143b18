// Stand-in for the IDE's XLineBreakpoint: a breakpoint on a line, with an optional condition.
// XLineBreakpointImpl is the implementation.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.Nullable;

public interface XLineBreakpoint<P> extends XBreakpoint<P> {
  @Nullable
  String getCondition();
}
