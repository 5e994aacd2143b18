// Stand-in for the IDE platform's Attachment: a named text attached to an error report.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

public class Attachment {
  private final String path;
  private final String text;

  public Attachment(@NotNull String path, @NotNull String text) {
    this.path = path;
    this.text = text;
  }

  @NotNull
  public String getPath() {
    return path;
  }

  @NotNull
  public String getText() {
    return text;
  }
}
