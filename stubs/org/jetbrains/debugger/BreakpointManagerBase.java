// Stand-in for the script debugger's BreakpointManagerBase: keeps the breakpoints and tells the
// listeners when one resolves or fails.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BreakpointManagerBase<T extends BreakpointBase> implements BreakpointManager {
  protected final Set<T> breakpoints = new CopyOnWriteArraySet<T>();
  private final List<BreakpointListener> listeners = new CopyOnWriteArrayList<BreakpointListener>();

  @NotNull
  @Override
  public Iterable<Breakpoint> getBreakpoints() {
    return new ArrayList<Breakpoint>(breakpoints);
  }

  @Override
  public void addBreakpointListener(@NotNull BreakpointListener listener) {
    listeners.add(listener);
  }

  @NotNull
  @Override
  public ActionCallback removeAll() {
    ActionCallback.Chunk chunk = new ActionCallback.Chunk();
    for (T breakpoint : breakpoints) {
      chunk.add(remove(breakpoint));
    }
    return chunk.create();
  }

  protected void notifyResolved(@NotNull Breakpoint breakpoint) {
    for (BreakpointListener listener : listeners) {
      listener.resolved(breakpoint);
    }
  }

  protected void notifyError(@NotNull Breakpoint breakpoint, @Nullable String errorMessage) {
    for (BreakpointListener listener : listeners) {
      listener.errorOccurred(breakpoint, errorMessage);
    }
  }
}
