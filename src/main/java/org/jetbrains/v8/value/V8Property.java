package org.jetbrains.v8.value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ObjectPropertyBase;

/**
 * An accessor property; its value is read by evaluating it (evaluateGet of its owner).
 */
public class V8Property extends ObjectPropertyBase {
  public V8Property(@NotNull String name, @Nullable FunctionValue getter, @Nullable FunctionValue setter, @NotNull ObjectReference owner) {
    // No value is passed: the property's value is only known by reading it through the getter.
    super(name, null, getter, setter, owner);
  }
}
