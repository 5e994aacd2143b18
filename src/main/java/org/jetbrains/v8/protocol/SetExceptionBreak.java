/*
 * Builds V8's setexceptionbreak request, turning pausing on the given kind of exception on or off.
 */
package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * type: "all" or "uncaught" exceptions.
 */
public final class SetExceptionBreak extends V8Request {
  public SetExceptionBreak(@NotNull String type, boolean enabled) {
    writeString("type", type);
    writeBoolean("enabled", enabled);
  }

  @Override
  public String getMethodName() {
    return "setexceptionbreak";
  }
}
