// Stand-in for the script debugger's CallFrameBase: the function name and position of a frame,
// with its scopes computed on first use.
package org.jetbrains.debugger;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class CallFrameBase implements CallFrame {
  private final String functionName;
  private final int line;
  private final int column;

  protected NotNullLazyValue<List<Scope>> scopes;

  protected CallFrameBase(@Nullable String functionName, int line, int column) {
    this.functionName = functionName;
    this.line = line;
    this.column = column;
  }

  @NotNull
  @Override
  public List<Scope> getVariableScopes() {
    return scopes.getValue();
  }

  @Nullable
  @Override
  public String getFunctionName() {
    return functionName;
  }

  @Override
  public int getLine() {
    return line;
  }

  @Override
  public int getColumn() {
    return column;
  }

  @Override
  public String toString() {
    return functionName + ":" + line;
  }
}
