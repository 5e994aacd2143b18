/*
 * Event data for Inspector.detached, carrying the reason as text.
 */
package org.jetbrains.wip.protocol.inspector;

import org.jetbrains.wip.protocol.WipEventType;

public interface DetachedEventData {
  WipEventType<DetachedEventData> TYPE = new WipEventType<DetachedEventData>("Inspector.detached", DetachedEventData.class);

  String reason();
}
