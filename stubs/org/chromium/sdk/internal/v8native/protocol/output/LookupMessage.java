// Stand-in for the Chromium SDK's V8 protocol output: "lookup", values by handle; strings cut at
// maxStringLength (-1: whole).
package org.chromium.sdk.internal.v8native.protocol.output;

public class LookupMessage extends DebuggerMessage {
  public LookupMessage(int[] handles, boolean includeSource, int maxStringLength) {
    super("lookup");
    writeIntArray("handles", handles);
    writeBoolean("includeSource", includeSource);
    writeInt("maxStringLength", maxStringLength);
  }
}
