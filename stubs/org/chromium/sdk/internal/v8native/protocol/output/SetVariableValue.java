// Stand-in for the Chromium SDK's V8 protocol output: "setVariableValue". It ends inside the open
// "newValue" object, which the caller fills and closes.
package org.chromium.sdk.internal.v8native.protocol.output;

import java.io.IOException;

public class SetVariableValue extends DebuggerMessage {
  public SetVariableValue(int scopeIndex, ScopeHost host, String name) {
    super("setVariableValue");
    writeString("name", name);
    try {
      writer.name("scope").beginObject().name("number").value(scopeIndex);
      host.writeScope(writer);
      writer.endObject().name("newValue").beginObject();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
