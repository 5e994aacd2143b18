/*
 * Builds a "disconnect" request that writes no parameters and supplies only its method name.
 */
package org.jetbrains.v8.protocol;

public final class Disconnect extends V8Request {
  @Override
  public String getMethodName() {
    return "disconnect";
  }
}
