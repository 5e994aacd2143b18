// Stand-in for the IDE platform's Logger: writes each message to System.err with its level and
// the logger's name. Debug messages only when the system property "debug.log" is true.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
  private final String name;

  private Logger(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public static Logger getInstance(@NotNull Class<?> aClass) {
    return getInstance(aClass.getName());
  }

  @NotNull
  public static Logger getInstance(@NotNull String name) {
    // A new Logger on every call. Unlike the IDE's logger, every message here is only printed to
    // System.err, and error() raises no IDE error report.
    return new Logger(name);
  }

  public boolean isDebugEnabled() {
    // Read on every call, rather than coming from a logging configuration.
    return Boolean.getBoolean("debug.log");
  }

  public void debug(String message) {
    if (isDebugEnabled()) {
      log("DEBUG", message, null);
    }
  }

  public void info(String message) {
    log("INFO", message, null);
  }

  public void warn(String message) {
    log("WARN", message, null);
  }

  public void error(String message) {
    log("ERROR", message, null);
  }

  public void error(@NotNull Throwable t) {
    log("ERROR", t.getMessage(), t);
  }

  public void error(String message, @Nullable Throwable t) {
    log("ERROR", message, t);
  }

  public void error(@NotNull IdeaLoggingEvent event) {
    log("ERROR", event.getMessage() + "\n" + event.getDetails(), null);
  }

  /**
   * Logs an error when value is false; returns value.
   */
  public boolean assertTrue(boolean value) {
    if (!value) {
      log("ERROR", "Assertion failed", new Throwable());
    }
    return value;
  }

  private void log(@NotNull String level, @Nullable String message, @Nullable Throwable t) {
    StringBuilder builder = new StringBuilder().append(level).append(" - ").append(name).append(" - ").append(message);
    if (t != null) {
      StringWriter writer = new StringWriter();
      t.printStackTrace(new PrintWriter(writer));
      builder.append('\n').append(writer.toString().trim());
    }
    System.err.println(builder);
  }
}
