/*
 * Reply listing frame descriptors, with the object descriptors sent along.
 */
package org.jetbrains.v8.protocol;

import java.util.List;

public interface GetFramesResult {
  List<ObjectDescriptor> objects();

  List<FrameDescriptor> frames();
}
