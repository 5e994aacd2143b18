/*
 * Reply holding the object descriptors that were asked for by id.
 */
package org.jetbrains.v8.protocol;

import java.util.List;

public interface GetObjectsResult {
  List<ObjectDescriptor> objects();
}
