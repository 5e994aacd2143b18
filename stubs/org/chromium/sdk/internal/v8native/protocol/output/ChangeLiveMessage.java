// Stand-in for the Chromium SDK's V8 protocol output: "changelive", a script's new source.
package org.chromium.sdk.internal.v8native.protocol.output;

public class ChangeLiveMessage extends DebuggerMessage {
  public ChangeLiveMessage(int scriptId, CharSequence newSource, boolean preview) {
    super("changelive");
    writeInt("script_id", scriptId);
    writeString("new_source", newSource.toString());
    writeBoolean("preview_only", preview);
  }
}
