// Stand-in for the script debugger's VariableImpl.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public class VariableImpl implements Variable {
  private final String name;
  private volatile Value value;
  private final ValueModifier valueModifier;

  public VariableImpl(@NotNull String name, @Nullable Value value, @Nullable ValueModifier valueModifier) {
    this.name = name;
    this.value = value;
    this.valueModifier = valueModifier;
  }

  public VariableImpl(@NotNull String name, @Nullable Value value) {
    this(name, value, null);
  }

  @NotNull
  @Override
  public String getName() {
    return name;
  }

  @Nullable
  @Override
  public Value getValue() {
    return value;
  }

  @Override
  public void setValue(@Nullable Value value) {
    this.value = value;
  }

  @Nullable
  @Override
  public ValueModifier getValueModifier() {
    return valueModifier;
  }

  @Override
  public String toString() {
    return name + " = " + (value == null ? null : value.getValueString());
  }
}
