// Stand-in for the script debugger's DebugEventAdapter: a DebugEventListener that does nothing.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DebugEventAdapter implements DebugEventListener {
  @Override
  public void suspended(@NotNull SuspendContext context) {
  }

  @Override
  public void resumed() {
  }

  @Override
  public void scriptLoaded(@NotNull Script script, @Nullable String sourceMapData) {
  }

  @Override
  public void scriptCollected(@NotNull Script script) {
  }

  @Override
  public void scriptsCleared() {
  }

  @Override
  public void scriptContentChanged(@NotNull Script script) {
  }

  @Override
  public void sourceMapFound(@NotNull Script script, @Nullable Url sourceMapUrl, @NotNull String sourceMapData) {
  }

  @Override
  public void navigated(String newUrl) {
  }

  @Override
  public void errorOccurred(@NotNull String errorMessage) {
  }

  @Override
  public void disconnected() {
  }
}
