/*
 * Builds Debugger.removeBreakpoint, taking an id returned by setBreakpointByUrl.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class RemoveBreakpoint extends WipRequest {
  public RemoveBreakpoint(@NotNull String breakpointId) {
    super("Debugger.removeBreakpoint");
    writeString("breakpointId", breakpointId);
  }
}
