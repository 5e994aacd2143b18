// Stand-in for the script debugger's ScriptManagerBase: loads each script's source once.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ScriptManagerBase<SCRIPT extends ScriptBase> implements ScriptManager {
  protected abstract void loadScriptSource(SCRIPT script, AsyncResult<String> result);

  @NotNull
  @Override
  public AsyncResult<String> getSource(@NotNull Script script) {
    //noinspection unchecked
    SCRIPT scriptBase = (SCRIPT)script;
    AsyncResult<String> result;
    synchronized (scriptBase) {
      result = scriptBase.source;
      if (result != null && !result.isRejected()) {
        return result;
      }
      result = new AsyncResult<String>();
      scriptBase.source = result;
    }
    loadScriptSource(scriptBase, result);
    return result;
  }

  @Override
  public boolean hasSource(@NotNull Script script) {
    AsyncResult<String> source = ((ScriptBase)script).source;
    return source != null && source.isDone();
  }

  /**
   * Sets the loaded source; null drops it, so the next getSource loads it again.
   */
  public void setSource(@NotNull SCRIPT script, @Nullable String source) {
    script.source = source == null ? null : AsyncResult.done(source);
  }

  @Nullable
  @Override
  public ActionCallback getScriptSourceMapLoadCallback(@NotNull Script script) {
    return null;
  }
}
