// Stand-in for the Chromium SDK's V8 protocol output: "backtrace", frames from..to (-1: to the
// last), with inline refs.
package org.chromium.sdk.internal.v8native.protocol.output;

public class BacktraceMessage extends DebuggerMessage {
  public BacktraceMessage(int from, int to) {
    super("backtrace");
    writeInt("fromFrame", from);
    writeInt("toFrame", to == -1 ? Integer.MAX_VALUE : to);
    writeBoolean("inlineRefs", true);
  }
}
