// Stand-in for the script debugger's ValueBase.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;

public abstract class ValueBase implements Value {
  private final ValueType type;

  protected ValueBase(@NotNull ValueType type) {
    this.type = type;
  }

  @NotNull
  @Override
  public ValueType getType() {
    return type;
  }

  @Override
  public String toString() {
    return getValueString();
  }
}
