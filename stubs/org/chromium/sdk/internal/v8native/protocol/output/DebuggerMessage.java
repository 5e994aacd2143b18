// Stand-in for the Chromium SDK's V8 protocol output base: a request,
// {"seq","type":"request","command","arguments"}.
package org.chromium.sdk.internal.v8native.protocol.output;

import org.jetbrains.jsonProtocol.OutMessage;
import org.jetbrains.jsonProtocol.Request;

public abstract class DebuggerMessage extends OutMessage implements Request {
  private final String command;
  private int sequence;

  protected DebuggerMessage(String command) {
    this.command = command;
  }

  @Override
  public String getMethodName() {
    return command;
  }

  @Override
  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  @Override
  public CharSequence toJson() {
    return "{\"seq\":" + sequence + ",\"type\":\"request\",\"command\":" + quote(command) + ",\"arguments\":" + getArguments() + "}";
  }
}
