// Stand-in for the script debugger's ExceptionDataBase.
package org.jetbrains.debugger;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public abstract class ExceptionDataBase implements ExceptionData {
  private final Value exceptionValue;

  protected ExceptionDataBase(@NotNull Value exceptionValue) {
    this.exceptionValue = exceptionValue;
  }

  @NotNull
  @Override
  public Value getExceptionValue() {
    return exceptionValue;
  }

  @NotNull
  @Override
  public ThreeState isUncaught() {
    return ThreeState.UNSURE;
  }

  @Nullable
  @Override
  public String getExceptionMessage() {
    return exceptionValue.getValueString();
  }
}
