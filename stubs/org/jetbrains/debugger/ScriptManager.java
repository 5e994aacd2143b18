// Stand-in for the script debugger's ScriptManager: the scripts a VM has loaded.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScriptManager {
  /**
   * Loads the script's source once; it is kept until the script changes.
   */
  @NotNull
  AsyncResult<String> getSource(@NotNull Script script);

  boolean hasSource(@NotNull Script script);

  @Nullable
  Script getScript(@NotNull CallFrame frame);

  @Nullable
  Script findScriptByUrl(@NotNull String rawUrl);

  void forEachScript(@NotNull Processor<Script> scriptProcessor);

  /**
   * Processed once the script's source map, if it has one, was loaded; null when none is loading.
   */
  @Nullable
  ActionCallback getScriptSourceMapLoadCallback(@NotNull Script script);
}
