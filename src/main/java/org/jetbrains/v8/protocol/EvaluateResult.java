package org.jetbrains.v8.protocol;

import java.util.List;

/**
 * Reply of Evaluate; a thrown exception comes as the result named "wasThrown".
 */
public interface EvaluateResult {
  List<ObjectDescriptor> objects();

  /**
   * objects holds the descriptors that the result's objectId may refer to.
   */
  PropertyDescriptor result();
}
