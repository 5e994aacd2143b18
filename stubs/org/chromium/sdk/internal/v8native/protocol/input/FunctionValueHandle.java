// Stand-in for the Chromium SDK's V8 protocol input: the function part of a function value.
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.v8.protocol.ScopeDescriptor;

import java.util.List;

public interface FunctionValueHandle {
  int scriptId();

  int line();

  int column();

  @Nullable
  List<ScopeDescriptor> scopes();
}
