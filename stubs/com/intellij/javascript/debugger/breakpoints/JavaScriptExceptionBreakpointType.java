// Stand-in for the JavaScript debugger's JavaScriptExceptionBreakpointType.
package com.intellij.javascript.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

/**
 * Adds nothing to XBreakpointType beyond its type arguments.
 */
public class JavaScriptExceptionBreakpointType extends XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, JavaScriptExceptionBreakpointProperties> {
}
