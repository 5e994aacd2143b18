// Stand-in for the Chromium SDK's V8 protocol input: an object of a response's refs,
// {"handle","type",...}.
package org.chromium.sdk.internal.v8native.protocol.input;

public interface SomeHandle {
  int handle();

  /**
   * A context's data.
   */
  String data();

  ValueHandle asValueHandle();
}
