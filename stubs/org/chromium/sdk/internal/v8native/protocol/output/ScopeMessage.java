// Stand-in for the Chromium SDK's V8 protocol output: "scope", a scope of a frame or function.
package org.chromium.sdk.internal.v8native.protocol.output;

import java.io.IOException;

public class ScopeMessage extends DebuggerMessage {
  public ScopeMessage(int scopeIndex, ScopeHost host) {
    super("scope");
    writeInt("number", scopeIndex);
    try {
      host.writeScope(writer);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
