// Stand-in for the script debugger's DebugEventListener: what a VM tells its debugger.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventListener;

public interface DebugEventListener extends EventListener {
  void suspended(@NotNull SuspendContext context);

  void resumed();

  void scriptLoaded(@NotNull Script script, @Nullable String sourceMapData);

  void scriptCollected(@NotNull Script script);

  void scriptsCleared();

  void scriptContentChanged(@NotNull Script script);

  void sourceMapFound(@NotNull Script script, @Nullable Url sourceMapUrl, @NotNull String sourceMapData);

  void navigated(String newUrl);

  void errorOccurred(@NotNull String errorMessage);

  void disconnected();
}
