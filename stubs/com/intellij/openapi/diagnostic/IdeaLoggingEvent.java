// Stand-in for the IDE platform's IdeaLoggingEvent: an error report, a message and its details.
package com.intellij.openapi.diagnostic;

public class IdeaLoggingEvent {
  private final String message;
  private final String details;

  public IdeaLoggingEvent(String message, String details) {
    this.message = message;
    this.details = details;
  }

  public String getMessage() {
    return message;
  }

  public String getDetails() {
    return details;
  }
}
