// Stand-in for the IDE's MessageType: the kind of a balloon message.
package com.intellij.openapi.ui;

public class MessageType {
  public static final MessageType ERROR = new MessageType();
}
