package org.jetbrains.v8.value;

import org.jetbrains.annotations.NotNull;

/**
 * A named reference to a value handle: a property of a native object, or the receiver.
 */
public final class PropertyItem {
  private final String name;
  /**
   * A handle number, found in V8ValueManager's kept handles or by a lookup request.
   */
  final int ref;

  public PropertyItem(@NotNull String name, int ref) {
    this.name = name;
    this.ref = ref;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
