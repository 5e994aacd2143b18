// Stand-in for the Chromium SDK's V8 protocol input: a value,
// {"handle","type","value","text","className","length",...}.
package org.chromium.sdk.internal.v8native.protocol.input;

public interface ValueHandle extends SomeHandle {
  /**
   * undefined, null, boolean, number, string, object, function, regexp, error...
   */
  String type();

  /**
   * A primitive's value; a string's may be cut (see length).
   */
  String value();

  String text();

  String className();

  int length();

  ObjectValueHandle asObject();
}
