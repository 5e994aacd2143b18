// Stand-in for the Chromium SDK's V8 protocol input: the reply of "scope"; the scope object is
// among the refs.
package org.chromium.sdk.internal.v8native.protocol.input;

public interface ScopeBody {
  SomeRef object();
}
