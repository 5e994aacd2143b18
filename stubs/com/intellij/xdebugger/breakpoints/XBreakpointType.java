// Stand-in for the IDE's XBreakpointType: a kind of breakpoint (line, exception...); handlers and
// breakpoints are matched by their type's class.
package com.intellij.xdebugger.breakpoints;

/**
 * Empty here; the IDE's carries an id and a title.
 */
public abstract class XBreakpointType<B extends XBreakpoint<P>, P> {
}
