// Stand-in for the Chromium SDK's V8 protocol output: "scripts", of the given types (a mask: 1
// native, 2 extension, 4 normal) and ids.
package org.chromium.sdk.internal.v8native.protocol.output;

import gnu.trove.TIntHashSet;

public class ScriptsMessage extends DebuggerMessage {
  public ScriptsMessage() {
    super("scripts");
  }

  public ScriptsMessage(int scriptId) {
    this();
    id(scriptId);
  }

  public ScriptsMessage includeSource(boolean value) {
    writeBoolean("includeSource", value);
    return this;
  }

  public ScriptsMessage types(int mask) {
    writeInt("types", mask);
    return this;
  }

  public ScriptsMessage id(int scriptId) {
    writeSingletonIntArray("ids", scriptId);
    return this;
  }

  public ScriptsMessage ids(TIntHashSet scriptIds) {
    writeIntArray("ids", scriptIds.toArray());
    return this;
  }
}
