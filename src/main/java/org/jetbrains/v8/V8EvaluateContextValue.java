/*
 * An extra evaluation-context parameter that writes its own JSON fields into the open object of
 * the context array.
 */
package org.jetbrains.v8;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.EvaluateContextAdditionalParameter;

public interface V8EvaluateContextValue extends EvaluateContextAdditionalParameter {
  void writeEvaluateContext(@NotNull JsonWriter writer) throws IOException;
}
