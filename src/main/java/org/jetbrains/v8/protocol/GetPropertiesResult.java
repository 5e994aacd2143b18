/*
 * Reply giving an object's property descriptors, with objects sent along.
 */
package org.jetbrains.v8.protocol;

import java.util.List;

public interface GetPropertiesResult {
  List<ObjectDescriptor> objects();

  List<PropertyDescriptor> properties();
}
