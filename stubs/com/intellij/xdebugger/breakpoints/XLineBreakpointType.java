// Stand-in for the IDE's XLineBreakpointType: the type of line breakpoints.
package com.intellij.xdebugger.breakpoints;

public abstract class XLineBreakpointType<P> extends XBreakpointType<XLineBreakpoint<P>, P> {
}
