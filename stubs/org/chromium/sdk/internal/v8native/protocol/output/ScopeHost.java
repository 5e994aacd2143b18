// Stand-in for the Chromium SDK's V8 protocol output: what holds a scope, a frame or a function;
// it writes the keys that name it.
package org.chromium.sdk.internal.v8native.protocol.output;

import com.google.gson.stream.JsonWriter;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public interface ScopeHost {
  /**
   * In a native "scope" or "setVariableValue" request.
   */
  void writeScope(@NotNull JsonWriter writer) throws IOException;

  /**
   * In the support script's "getScopeObject" request.
   */
  void writeScopeRequest(@NotNull JsonWriter writer) throws IOException;
}
