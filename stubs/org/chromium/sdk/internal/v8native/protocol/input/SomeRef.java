// Stand-in for the Chromium SDK's V8 protocol input: a reference to a handle, {"ref":N}.
package org.chromium.sdk.internal.v8native.protocol.input;

public interface SomeRef {
  int ref();
}
