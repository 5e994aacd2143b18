/*
 * Builds V8's continue request: a plain continue sends no arguments, and a step sends its action
 * and count.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.StepAction;

public final class ContinueMessage extends V8Request {
  public ContinueMessage(@NotNull StepAction stepAction, int stepCount) {
    if (stepAction != StepAction.CONTINUE) {
      // OVER is sent as "next" and other actions as their lowercase names; a count below 1 is
      // raised to 1, so 0 sends 1.
      writeString("stepaction", stepAction == StepAction.OVER ? "next" : stepAction.name().toLowerCase());
      writeInt("stepcount", Math.max(stepCount, 1));
    }
  }

  @Override
  public String getMethodName() {
    return "continue";
  }
}
