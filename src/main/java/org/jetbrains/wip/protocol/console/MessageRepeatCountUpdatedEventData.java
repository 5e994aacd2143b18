/*
 * Event data for Console.messageRepeatCountUpdated, carrying how many times the last message has
 * repeated.
 */
package org.jetbrains.wip.protocol.console;

import org.jetbrains.wip.protocol.WipEventType;

public interface MessageRepeatCountUpdatedEventData {
  WipEventType<MessageRepeatCountUpdatedEventData> TYPE =
    new WipEventType<MessageRepeatCountUpdatedEventData>("Console.messageRepeatCountUpdated", MessageRepeatCountUpdatedEventData.class);

  int count();
}
