// Implementation of the XBreakpoint stand-in (a breakpoint without a position, e.g. an exception
// breakpoint): its type's class and properties.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import org.jetbrains.annotations.Nullable;

public class XBreakpointImpl<P> implements XBreakpoint<P> {
  private final Class<? extends XBreakpointType> typeClass;
  private final P properties;

  public XBreakpointImpl(Class<? extends XBreakpointType> typeClass, P properties) {
    this.typeClass = typeClass;
    this.properties = properties;
  }

  public Class<? extends XBreakpointType> getTypeClass() {
    return typeClass;
  }

  @Override
  public P getProperties() {
    return properties;
  }

  @Nullable
  @Override
  public XSourcePosition getSourcePosition() {
    return null;
  }
}
