// Stand-in for the Chromium SDK's V8 protocol output: "frame", the selected (top) frame, with
// inline refs.
package org.chromium.sdk.internal.v8native.protocol.output;

public class FrameMessage extends DebuggerMessage {
  public FrameMessage() {
    super("frame");
    writeBoolean("inlineRefs", true);
  }
}
