/*
 * Reads the reply to Runtime.getProperties as a list of property descriptors.
 */
package org.jetbrains.wip.protocol.runtime;

import java.util.List;

public interface GetPropertiesResult {
  List<PropertyDescriptor> result();
}
