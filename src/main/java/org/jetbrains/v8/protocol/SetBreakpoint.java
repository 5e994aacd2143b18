package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jsonProtocol.RequestWithResponse;

/**
 * type: script, scriptRegExp or function (target is a name, a regular expression or an
 * expression), or scriptId.
 */
public final class SetBreakpoint extends V8Request implements RequestWithResponse {
  public SetBreakpoint(@NotNull String type, @NotNull String target) {
    writeString("type", type);
    writeString("target", target);
  }

  public SetBreakpoint(int scriptId) {
    writeString("type", "scriptId");
    // Here the target is the numeric script id, not a string.
    writeInt("target", scriptId);
  }

  /**
   * line and column are counted from 0; column -1 means any.
   */
  @NotNull
  public SetBreakpoint at(int line, int column, boolean enabled, @Nullable String condition, int ignoreCount) {
    writeInt("line", line);
    // Column -1 is left out of the request.
    if (column != -1) {
      writeInt("column", column);
    }
    writeBoolean("enabled", enabled);
    // A null condition and an ignore count of 0 or below are left out too, so the VM keeps its
    // defaults.
    if (condition != null) {
      writeString("condition", condition);
    }
    if (ignoreCount > 0) {
      writeInt("ignoreCount", ignoreCount);
    }
    return this;
  }

  @Override
  public String getMethodName() {
    return "setbreakpoint";
  }
}
