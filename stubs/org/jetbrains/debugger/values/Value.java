// Stand-in for the script debugger's Value: a value of the VM.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.EvaluateContextAdditionalParameter;

public interface Value extends EvaluateContextAdditionalParameter {
  @NotNull
  ValueType getType();

  /**
   * The value's text: a primitive's value, an object's description.
   */
  @Nullable
  String getValueString();
}
