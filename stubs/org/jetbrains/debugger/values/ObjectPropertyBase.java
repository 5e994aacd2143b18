// Stand-in for the script debugger's ObjectPropertyBase: a property of an object, with its accessor
// functions and attributes.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.VariableImpl;

public abstract class ObjectPropertyBase extends VariableImpl {
  private final FunctionValue getter;
  private final FunctionValue setter;

  protected ObjectPropertyBase(@NotNull String name, @Nullable Value value, @Nullable FunctionValue getter, @Nullable FunctionValue setter,
                               @Nullable ValueModifier valueModifier) {
    super(name, value, valueModifier);
    this.getter = getter;
    this.setter = setter;
  }

  @Nullable
  public final FunctionValue getGetter() {
    return getter;
  }

  @Nullable
  public final FunctionValue getSetter() {
    return setter;
  }

  public boolean isWritable() {
    return true;
  }

  public boolean isConfigurable() {
    return true;
  }

  public boolean isEnumerable() {
    return true;
  }
}
