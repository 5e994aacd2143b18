/*
 * Event data for Page.frameNavigated. WipVm acts only on frames with no parent.
 */
package org.jetbrains.wip.protocol.page;

import org.jetbrains.wip.protocol.WipEventType;

public interface FrameNavigatedEventData {
  WipEventType<FrameNavigatedEventData> TYPE = new WipEventType<FrameNavigatedEventData>("Page.frameNavigated", FrameNavigatedEventData.class);

  FrameValue frame();
}
