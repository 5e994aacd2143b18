// Stand-in for the IDE platform's ExceptionUtil: an exception's text with its stack trace.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
  @NotNull
  public static String getThrowableText(@NotNull Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
