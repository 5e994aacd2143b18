// Stand-in for the Chromium SDK's V8 protocol input: a stack frame (reply of "frame", element of
// "backtrace"), as sent with inlineRefs.
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.v8.protocol.ScopeDescriptor;

import java.util.List;

public interface FrameInfo {
  int index();

  @Nullable
  FunctionInfo func();

  @Nullable
  SomeRef receiver();

  @Nullable
  ScriptRef script();

  int line();

  int column();

  List<ScopeDescriptor> scopes();

  interface ScriptRef {
    int scriptId();
  }
}
