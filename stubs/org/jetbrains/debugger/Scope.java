// Stand-in for the script debugger's Scope: a variable scope of a frame or function.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Scope {
  enum Type {GLOBAL, LOCAL, WITH, CLOSURE, CATCH, UNKNOWN}

  @NotNull
  Type getType();

  @NotNull
  AsyncResult<List<Variable>> getVariables();

  /**
   * Makes the next getVariables load them again.
   */
  @NotNull
  ActionCallback clearCaches();
}
