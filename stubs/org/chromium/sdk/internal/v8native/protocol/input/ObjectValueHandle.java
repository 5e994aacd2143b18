// Stand-in for the Chromium SDK's V8 protocol input: an object value with its properties.
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface ObjectValueHandle extends ValueHandle {
  @Nullable
  List<Property> properties();

  FunctionValueHandle asFunction();

  default ValueHandle getSuper() {
    return this;
  }

  interface Property extends SomeRef {
    String name();
  }
}
