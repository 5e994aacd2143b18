// Stand-in for the script debugger's Script: a script the VM has loaded.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.sourcemap.SourceMap;

public interface Script extends HasUrl {
  enum Type {NATIVE, EXTENSION, NORMAL}

  @NotNull
  Type getType();

  @Nullable
  SourceMap getSourceMap();

  void setSourceMap(@Nullable SourceMap sourceMap);

  @Nullable
  String getFunctionName();

  /**
   * Where the script starts in its resource, and the line it ends on (counted from 0).
   */
  int getLine();

  int getColumn();

  int getEndLine();
}
