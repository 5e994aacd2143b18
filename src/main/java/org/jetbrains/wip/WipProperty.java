/*
 * Object property whose writable, configurable and enumerable flags come from the protocol's
 * property descriptor when one is given; name, value, getter, setter and modifier are kept by
 * ObjectPropertyBase.
 */
package org.jetbrains.wip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ObjectPropertyBase;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.wip.protocol.runtime.PropertyDescriptor;

class WipProperty extends ObjectPropertyBase {
  private final PropertyDescriptor propertyDescriptor;

  public WipProperty(@NotNull String name, @Nullable Value value, @Nullable PropertyDescriptor propertyDescriptor,
                     @Nullable FunctionValue getter, @Nullable FunctionValue setter, @NotNull ValueModifier valueModifier) {
    super(name, value, getter, setter, valueModifier);

    this.propertyDescriptor = propertyDescriptor;
  }

  @Override
  public boolean isWritable() {
    // Without a descriptor, each of the three flags reports true, so such a property counts as
    // writable, configurable and enumerable.
    return propertyDescriptor == null || propertyDescriptor.writable();
  }

  @Override
  public boolean isConfigurable() {
    return propertyDescriptor == null || propertyDescriptor.configurable();
  }

  @Override
  public boolean isEnumerable() {
    return propertyDescriptor == null || propertyDescriptor.enumerable();
  }
}
