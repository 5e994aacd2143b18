package org.jetbrains.v8.protocol;

import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * One of: ranges (first and last index of each bucket), values (of primitive elements), properties.
 */
public interface GetIndexedPropertiesResult {
  List<ObjectDescriptor> objects();

  /**
   * Pairs of indices: bucket i spans ranges[2i] to ranges[2i+1], e.g. [0,99,100,199] is two
   * buckets.
   */
  @Nullable
  int[] ranges();

  @Nullable
  List<String> values();

  @Nullable
  List<PropertyDescriptor> properties();
}
