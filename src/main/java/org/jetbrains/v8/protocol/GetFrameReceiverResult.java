/*
 * Reply naming a frame's receiver by object id, with objects sent along.
 */
package org.jetbrains.v8.protocol;

import java.util.List;

public interface GetFrameReceiverResult {
  List<ObjectDescriptor> objects();

  /**
   * -1: no receiver.
   */
  int objectId();
}
