// Stand-in for the script debugger's Variable: a named value.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public interface Variable {
  @NotNull
  String getName();

  @Nullable
  Value getValue();

  void setValue(@Nullable Value value);

  /**
   * Null when the variable can't be changed.
   */
  @Nullable
  ValueModifier getValueModifier();
}
