// Stand-in for the script debugger's PrimitiveValue: a value known by its type and text.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;

public class PrimitiveValue extends ValueBase {
  private final String valueString;

  public PrimitiveValue(@NotNull ValueType type, @NotNull String valueString) {
    super(type);
    this.valueString = valueString;
  }

  @NotNull
  @Override
  public String getValueString() {
    return valueString;
  }
}
