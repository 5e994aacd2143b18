package org.jetbrains.wip.protocol;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.JsonReaders;

/**
 * A protocol event: its method name and the interface its params are read as.
 */
public final class WipEventType<T> {
  private final String methodName;
  private final Class<T> dataType;

  public WipEventType(@NotNull String methodName, @NotNull Class<T> dataType) {
    this.methodName = methodName;
    this.dataType = dataType;
  }

  @NotNull
  public String getMethodName() {
    return methodName;
  }

  /**
   * Null params (the event had none) read as an empty object.
   */
  public T read(@Nullable JsonReaderEx params) {
    // Handlers get data even for events without params; its getters then read an empty object.
    return params == null ? JsonReaders.create(dataType, new JsonObject()) : JsonReaders.read(dataType, params);
  }
}
