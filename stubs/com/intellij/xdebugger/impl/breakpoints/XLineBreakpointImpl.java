// Implementation of the XLineBreakpoint stand-in: a position and an optional condition.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import org.jetbrains.annotations.Nullable;

public class XLineBreakpointImpl<P> extends XBreakpointImpl<P> implements XLineBreakpoint<P> {
  private final XSourcePosition position;
  private final String condition;

  public XLineBreakpointImpl(Class<? extends XBreakpointType> typeClass, P properties, XSourcePosition position, @Nullable String condition) {
    super(typeClass, properties);
    this.position = position;
    this.condition = condition;
  }

  /**
   * The position is fixed here; in the IDE a line breakpoint follows its line when the file is
   * edited.
   */
  @Override
  public XSourcePosition getSourcePosition() {
    return position;
  }

  @Nullable
  @Override
  public String getCondition() {
    return condition;
  }
}
