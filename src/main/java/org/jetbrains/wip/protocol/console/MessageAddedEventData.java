/*
 * Event data for Console.messageAdded, where each event carries one message.
 */
package org.jetbrains.wip.protocol.console;

import org.jetbrains.wip.protocol.WipEventType;

public interface MessageAddedEventData {
  WipEventType<MessageAddedEventData> TYPE = new WipEventType<MessageAddedEventData>("Console.messageAdded", MessageAddedEventData.class);

  ConsoleMessageValue message();
}
