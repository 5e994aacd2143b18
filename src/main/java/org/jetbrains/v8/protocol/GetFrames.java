/*
 * Builds a "getFrames" request with no required parameters. The from and to setters each write an
 * int and return this, so a bound is sent only if its setter is called.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetFrames extends V8Request implements RequestWithResponse {
  public GetFrames() {
  }

  public GetFrames from(int v) {
    writeInt("from", v);
    return this;
  }

  public GetFrames to(int v) {
    writeInt("to", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "getFrames";
  }
}
