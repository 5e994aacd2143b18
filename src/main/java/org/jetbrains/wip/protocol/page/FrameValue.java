package org.jetbrains.wip.protocol.page;

import org.jetbrains.annotations.Nullable;

public interface FrameValue {
  String id();

  /**
   * Null for the main frame.
   */
  @Nullable
  String parentId();

  String loaderId();

  /**
   * The URL the frame navigated to. WipVm keeps it as the current URL for the main frame.
   */
  String url();
}
