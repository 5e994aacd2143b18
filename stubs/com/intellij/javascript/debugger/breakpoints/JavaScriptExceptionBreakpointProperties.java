// Stand-in for the JavaScript debugger's JavaScriptExceptionBreakpointProperties.
package com.intellij.javascript.debugger.breakpoints;

import org.jetbrains.annotations.Nullable;

/**
 * Holds an uncaught-only flag and an exception name, fixed at construction.
 */
public class JavaScriptExceptionBreakpointProperties {
  private final boolean uncaughtOnly;
  private final String exceptionName;

  // A null name: any exception.
  public JavaScriptExceptionBreakpointProperties(boolean uncaughtOnly, @Nullable String exceptionName) {
    this.uncaughtOnly = uncaughtOnly;
    this.exceptionName = exceptionName;
  }

  public boolean getUncaughtOnly() {
    return uncaughtOnly;
  }

  @Nullable
  public String getExceptionName() {
    return exceptionName;
  }
}
