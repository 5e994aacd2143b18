// Stand-in for the IDE's XBreakpoint: a breakpoint with its type's properties.
// XBreakpointImpl is the implementation.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P> {
  P getProperties();

  @Nullable
  XSourcePosition getSourcePosition();
}
