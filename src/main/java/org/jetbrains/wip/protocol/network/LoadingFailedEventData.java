/*
 * Event data for Network.loadingFailed, which gives the request id and the error text.
 */
package org.jetbrains.wip.protocol.network;

import org.jetbrains.wip.protocol.WipEventType;

public interface LoadingFailedEventData {
  WipEventType<LoadingFailedEventData> TYPE = new WipEventType<LoadingFailedEventData>("Network.loadingFailed", LoadingFailedEventData.class);

  String requestId();

  String errorText();
}
