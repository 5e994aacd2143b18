package org.jetbrains.v8.protocol;

import java.util.List;

public interface GetScopeObjectResult {
  /**
   * The scope object's descriptor is expected among these, under id.
   */
  List<ObjectDescriptor> objects();

  /**
   * The scope object's id.
   */
  int id();
}
