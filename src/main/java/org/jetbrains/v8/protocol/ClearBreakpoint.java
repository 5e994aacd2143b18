/*
 * Builds a "clearbreakpoint" request whose one parameter is the breakpoint number, written under
 * the key "breakpoint".
 */
package org.jetbrains.v8.protocol;

public final class ClearBreakpoint extends V8Request {
  public ClearBreakpoint(int breakpoint) {
    writeInt("breakpoint", breakpoint);
  }

  @Override
  public String getMethodName() {
    return "clearbreakpoint";
  }
}
