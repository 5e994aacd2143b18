/*
 * Builds a "getIndexedProperties" request. The constructor writes arrayId, bucketThreshold, from
 * and to in that order, and componentType can be chained on afterwards to add one more int.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetIndexedProperties extends V8Request implements RequestWithResponse {
  public GetIndexedProperties(int arrayId, int bucketThreshold, int from, int to) {
    writeInt("arrayId", arrayId);
    writeInt("bucketThreshold", bucketThreshold);
    writeInt("from", from);
    writeInt("to", to);
  }

  public GetIndexedProperties componentType(int v) {
    writeInt("componentType", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "getIndexedProperties";
  }
}
