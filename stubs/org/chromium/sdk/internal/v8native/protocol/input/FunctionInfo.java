// Stand-in for the Chromium SDK's V8 protocol input: the function of a frame, an inline ref.
package org.chromium.sdk.internal.v8native.protocol.input;

public interface FunctionInfo {
  String name();

  String inferredName();

  int scriptId();
}
