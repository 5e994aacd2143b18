// Stand-in for the IDE's XBreakpointProperties: the settings a breakpoint type adds to a breakpoint.
package com.intellij.xdebugger.breakpoints;

/**
 * Empty here; the IDE's has getState and loadState.
 */
public class XBreakpointProperties {
}
