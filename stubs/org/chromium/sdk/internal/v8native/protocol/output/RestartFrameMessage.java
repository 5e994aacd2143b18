// Stand-in for the Chromium SDK's V8 protocol output: "restartframe".
package org.chromium.sdk.internal.v8native.protocol.output;

public class RestartFrameMessage extends DebuggerMessage {
  public RestartFrameMessage(int frameIndex) {
    super("restartframe");
    writeInt("frame", frameIndex);
  }
}
