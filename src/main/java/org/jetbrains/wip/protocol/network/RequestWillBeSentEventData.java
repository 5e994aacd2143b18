/*
 * Event data for Network.requestWillBeSent, sent before a request goes out with its request and
 * initiator.
 */
package org.jetbrains.wip.protocol.network;

import org.jetbrains.wip.protocol.WipEventType;

public interface RequestWillBeSentEventData {
  WipEventType<RequestWillBeSentEventData> TYPE = new WipEventType<RequestWillBeSentEventData>("Network.requestWillBeSent", RequestWillBeSentEventData.class);

  String requestId();

  String loaderId();

  RequestValue request();

  InitiatorValue initiator();
}
