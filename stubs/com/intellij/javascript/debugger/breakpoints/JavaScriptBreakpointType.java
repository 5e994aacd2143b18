// Stand-in for the JavaScript debugger's JavaScriptBreakpointType: JavaScript line breakpoints.
package com.intellij.javascript.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

public class JavaScriptBreakpointType extends XLineBreakpointType<XBreakpointProperties> {
}
