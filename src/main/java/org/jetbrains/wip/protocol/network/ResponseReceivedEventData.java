/*
 * Event data for Network.responseReceived, linking a request id to its response and resource type.
 */
package org.jetbrains.wip.protocol.network;

import org.jetbrains.wip.protocol.WipEventType;
import org.jetbrains.wip.protocol.page.ResourceType;

public interface ResponseReceivedEventData {
  WipEventType<ResponseReceivedEventData> TYPE = new WipEventType<ResponseReceivedEventData>("Network.responseReceived", ResponseReceivedEventData.class);

  String requestId();

  ResourceType type();

  ResponseValue response();
}
