package com.intellij.chromeConnector.debugger;

import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

import org.jetbrains.annotations.Nullable;

/**
 * The breakpoint a suspend stops at; SKIP when the suspend is not shown (the VM goes on).
 */
class SyntheticSuspendBreakpointInfo {
  /**
   * An instance made with null is skipped too, so test with isSkipped, not against SKIP.
   */
  static final SyntheticSuspendBreakpointInfo SKIP = new SyntheticSuspendBreakpointInfo(null);

  private final XLineBreakpoint<?> breakpoint;

  SyntheticSuspendBreakpointInfo(@Nullable XLineBreakpoint<?> breakpoint) {
    this.breakpoint = breakpoint;
  }

  boolean isSkipped() {
    return breakpoint == null;
  }

  XLineBreakpoint<?> getBreakpoint() {
    return breakpoint;
  }
}
