// Stand-in for the script debugger's ScriptBase.
package org.jetbrains.debugger;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.sourcemap.SourceMap;

public abstract class ScriptBase implements Script {
  private final Type type;
  private final Url url;
  private final int line;
  private final int column;
  private final int endLine;
  private volatile SourceMap sourceMap;
  /**
   * The source as loaded or set by the script manager; null until then.
   */
  volatile AsyncResult<String> source;

  protected ScriptBase(@NotNull Type type, @NotNull Url url, int line, int column, int endLine) {
    this.type = type;
    this.url = url;
    this.line = line;
    this.column = column;
    this.endLine = endLine;
  }

  @NotNull
  @Override
  public Type getType() {
    return type;
  }

  @NotNull
  @Override
  public Url getUrl() {
    return url;
  }

  @Nullable
  @Override
  public SourceMap getSourceMap() {
    return sourceMap;
  }

  @Override
  public void setSourceMap(@Nullable SourceMap sourceMap) {
    this.sourceMap = sourceMap;
  }

  @Nullable
  @Override
  public String getFunctionName() {
    return null;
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
  public int getEndLine() {
    return endLine;
  }

  @Override
  public String toString() {
    return "[url=" + url + ", lineRange=[" + line + ';' + endLine + "]]";
  }
}
