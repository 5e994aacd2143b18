/*
 * Builds Debugger.setPauseOnExceptions. WipVm.setBreakOnException maps ALL, UNCAUGHT and anything
 * else to its state values.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class SetPauseOnExceptions extends WipRequest {
  /**
   * state: none, uncaught or all.
   */
  public SetPauseOnExceptions(@NotNull String state) {
    super("Debugger.setPauseOnExceptions");
    writeString("state", state);
  }
}
