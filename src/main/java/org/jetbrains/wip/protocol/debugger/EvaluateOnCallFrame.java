/*
 * Builds Debugger.evaluateOnCallFrame, which evaluates an expression in the scope of one paused
 * frame.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

/**
 * Its result is a runtime.EvaluateResult.
 */
public final class EvaluateOnCallFrame extends WipRequest implements RequestWithResponse {
  public EvaluateOnCallFrame(@NotNull String callFrameId, @NotNull String expression) {
    super("Debugger.evaluateOnCallFrame");
    // The frame id comes from CallFrameValue.callFrameId of the current pause.
    writeString("callFrameId", callFrameId);
    writeString("expression", expression);
  }
}
