/*
 * Reply holding one function descriptor, read from its "fun" field.
 */
package org.jetbrains.v8.protocol;

public interface GetFunctionResult {
  FunctionDescriptor fun();
}
