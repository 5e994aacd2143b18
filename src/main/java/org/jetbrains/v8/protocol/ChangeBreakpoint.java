/*
 * Builds V8's changebreakpoint request, writing the breakpoint's number, its enabled flag and its
 * condition as arguments, in that order.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.Nullable;

/**
 * A null condition removes the breakpoint's condition.
 */
public final class ChangeBreakpoint extends V8Request {
  public ChangeBreakpoint(int breakpoint, boolean enabled, @Nullable String condition) {
    writeInt("breakpoint", breakpoint);
    writeBoolean("enabled", enabled);
    writeString("condition", condition);
  }

  @Override
  public String getMethodName() {
    return "changebreakpoint";
  }
}
