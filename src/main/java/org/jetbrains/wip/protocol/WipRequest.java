package org.jetbrains.wip.protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jsonProtocol.OutMessage;
import org.jetbrains.jsonProtocol.Request;

/**
 * A protocol command: {"id":<sequence>,"method":<method>,"params":<arguments>}. Subclasses write
 * their parameters with the OutMessage helpers; one without any is used as it is.
 */
public class WipRequest extends OutMessage implements Request {
  private final String methodName;
  /**
   * Stays -1 until setSequence; toJson writes whatever it holds as the id.
   */
  private int sequence = -1;

  public WipRequest(@NotNull String methodName) {
    this.methodName = methodName;
  }

  @Override
  public String getMethodName() {
    return methodName;
  }

  @Override
  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  @Override
  public CharSequence toJson() {
    // The method name is quoted. The params are whatever the subclass wrote through the helpers.
    return "{\"id\":" + sequence + ",\"method\":" + quote(methodName) + ",\"params\":" + getArguments() + "}";
  }
}
