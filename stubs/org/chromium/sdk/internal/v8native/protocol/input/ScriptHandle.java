// Stand-in for the Chromium SDK's V8 protocol input: a script (element of the "scripts" reply,
// body of "afterCompile").
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;

public interface ScriptHandle {
  int id();

  @Nullable
  String name();

  /**
   * Sent only when asked for (includeSource).
   */
  @Nullable
  String source();

  /**
   * 0 native, 1 extension, 2 normal.
   */
  int scriptType();

  int lineOffset();

  int columnOffset();

  int lineCount();

  /**
   * A ref to the script's context, whose handle carries the context's data.
   */
  @Nullable
  SomeRef context();
}
