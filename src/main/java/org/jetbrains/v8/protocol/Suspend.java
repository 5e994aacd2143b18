/*
 * Builds a "suspend" request with no parameters, supplying only its method name.
 */
package org.jetbrains.v8.protocol;

public final class Suspend extends V8Request {
  @Override
  public String getMethodName() {
    return "suspend";
  }
}
