// Stand-in for the script debugger's ExceptionData: the exception a VM paused on.
package org.jetbrains.debugger;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public interface ExceptionData {
  @NotNull
  Value getExceptionValue();

  @NotNull
  ThreeState isUncaught();

  @Nullable
  String getExceptionMessage();
}
