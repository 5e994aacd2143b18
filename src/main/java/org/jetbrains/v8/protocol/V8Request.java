/*
 * Base of V8 debugger requests: each subclass writes its arguments and names its command, and this
 * class wraps them in the envelope together with the sequence number.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.OutMessage;
import org.jetbrains.jsonProtocol.Request;

/**
 * A request of V8's debugger protocol: {"seq","type":"request","command","arguments"}.
 */
public abstract class V8Request extends OutMessage implements Request {
  private int sequence;

  @Override
  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  @Override
  public CharSequence toJson() {
    // The sequence is 0 until setSequence is called.
    return "{\"seq\":" + sequence + ",\"type\":\"request\",\"command\":" + quote(getMethodName()) + ",\"arguments\":" + getArguments() + "}";
  }
}
