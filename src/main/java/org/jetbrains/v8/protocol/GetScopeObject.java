/*
 * Builds a "getScopeObject" request. scopeIndex is required by the constructor, while frameIndex,
 * functionId and includeProperties are each written only when their setter is called. Each setter
 * returns this so the calls can be chained.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetScopeObject extends V8Request implements RequestWithResponse {
  /**
   * @param scopeIndex assigned into "scopeIndex" property
   */
  public GetScopeObject(int scopeIndex) {
    writeInt("scopeIndex", scopeIndex);
  }

  public GetScopeObject frameIndex(int v) {
    writeInt("frameIndex", v);
    return this;
  }

  public GetScopeObject functionId(int v) {
    writeInt("functionId", v);
    return this;
  }

  public GetScopeObject includeProperties(boolean v) {
    writeBoolean("includeProperties", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "getScopeObject";
  }
}
