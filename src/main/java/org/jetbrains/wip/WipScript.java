package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.ScriptBase;

/**
 * A script the browser reported through Debugger.scriptParsed; id is the protocol's scriptId, used
 * to ask for its source.
 */
final class WipScript extends ScriptBase {
  final String id;
  /**
   * Processed once the script's source map was loaded; null when it has none to load.
   */
  volatile ActionCallback sourceMapLoaded;

  WipScript(@NotNull String id, @NotNull Url url, int line, int column, int endLine) {
    // Only the chrome-extension scheme marks an extension script. A URL with no scheme counts as a
    // normal script.
    super(url.getScheme() != null && url.getScheme().equals("chrome-extension") ? Type.EXTENSION : Type.NORMAL, url, line, column, endLine);
    this.id = id;
  }
}
