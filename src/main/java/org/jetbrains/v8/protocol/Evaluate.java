package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

/**
 * Its reply is parsed by readResult through the "evaluate" branch.
 */
public final class Evaluate extends V8Request implements RequestWithResponse {
  /**
   * @param expression assigned into "expression" property
   * @param frame assigned into "frame" property
   */
  public Evaluate(String expression, int frame) {
    writeString("expression", expression);
    writeInt("frame", frame);
  }

  /**
   * Returns this so optional flags can be chained after construction.
   */
  public Evaluate includeProperties(boolean v) {
    writeBoolean("includeProperties", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "evaluate";
  }
}
