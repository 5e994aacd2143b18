// Stand-in for the Chromium SDK's V8 protocol output: "evaluate" in a frame, or globally when the
// frame is -1; breakpoints don't stop the evaluation.
package org.chromium.sdk.internal.v8native.protocol.output;

public class EvaluateMessage extends DebuggerMessage {
  public EvaluateMessage(String expression, int frame) {
    super("evaluate");
    writeString("expression", expression);
    if (frame == -1) {
      writeBoolean("global", true);
    }
    else {
      writeInt("frame", frame);
    }
    writeBoolean("disable_break", true);
  }
}
