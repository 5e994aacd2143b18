/*
 * Builds a "getObjects" request. Each of the three constructors writes the "ids" parameter, from
 * an int array, from a Trove int list, or from a single int through writeSingletonIntArray.
 * maxStringLength and includeProperties add their values only when called.
 */
package org.jetbrains.v8.protocol;

import gnu.trove.TIntArrayList;

import org.jetbrains.jsonProtocol.RequestWithResponse;

public final class GetObjects extends V8Request implements RequestWithResponse {
  public GetObjects(int[] ids) {
    writeIntArray("ids", ids);
  }

  public GetObjects(TIntArrayList ids) {
    writeIntList("ids", ids);
  }

  public GetObjects(int id) {
    writeSingletonIntArray("ids", id);
  }

  public GetObjects maxStringLength(int v) {
    writeInt("maxStringLength", v);
    return this;
  }

  public GetObjects includeProperties(boolean v) {
    writeBoolean("includeProperties", v);
    return this;
  }

  @Override
  public String getMethodName() {
    return "getObjects";
  }
}
