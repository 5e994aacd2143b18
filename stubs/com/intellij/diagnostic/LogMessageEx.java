// Stand-in for the IDE platform's LogMessageEx: builds an error report with attachments.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import org.jetbrains.annotations.NotNull;

public class LogMessageEx {
  /**
   * The attachments go into the details, each under its path.
   */
  @NotNull
  public static IdeaLoggingEvent createEvent(@NotNull String userMessage, @NotNull String details, @NotNull Attachment... attachments) {
    // Attachments are appended to the details text here, while the IDE's event carries them
    // separately.
    StringBuilder builder = new StringBuilder(details);
    for (Attachment attachment : attachments) {
      builder.append("\n--- ").append(attachment.getPath()).append(" ---\n").append(attachment.getText());
    }
    return new IdeaLoggingEvent(userMessage, builder.toString());
  }
}
