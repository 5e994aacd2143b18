// Stand-in for the script debugger's BreakpointBase: what a breakpoint was set with, the changes
// not yet sent to the VM, and the lines the VM put it on.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BreakpointBase implements Breakpoint {
  private final BreakpointTarget target;
  private final int line;
  private final int column;
  protected volatile String condition;
  protected volatile boolean enabled;
  private volatile boolean dirty;
  /**
   * The lines the VM resolved the breakpoint to.
   */
  public final List<Integer> actualLines = new CopyOnWriteArrayList<Integer>();

  protected BreakpointBase(@NotNull BreakpointTarget target, int line, int column, @Nullable String condition, boolean enabled) {
    this.target = target;
    this.line = line;
    this.column = column;
    this.condition = condition;
    this.enabled = enabled;
  }

  @NotNull
  @Override
  public BreakpointTarget getTarget() {
    return target;
  }

  @Override
  public int getLine() {
    return line;
  }

  @Override
  public int getColumn() {
    return column;
  }

  @Nullable
  @Override
  public String getCondition() {
    return condition;
  }

  @Override
  public void setCondition(@Nullable String condition) {
    if (condition == null ? this.condition != null : !condition.equals(this.condition)) {
      this.condition = condition;
      dirty = true;
    }
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @NotNull
  @Override
  public Breakpoint enabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      dirty = true;
    }
    return this;
  }

  /**
   * Sends the changes, if any, through doFlush.
   */
  @NotNull
  @Override
  public final ActionCallback flush() {
    if (!dirty) {
      return ActionCallback.DONE;
    }
    dirty = false;
    return doFlush();
  }

  @NotNull
  protected abstract ActionCallback doFlush();

  @Override
  public boolean isResolved() {
    return !actualLines.isEmpty();
  }

  @Override
  public boolean isActualLineCorrect() {
    return actualLines.isEmpty() || actualLines.contains(line);
  }

  @Override
  public String toString() {
    return target + ":" + line + (condition == null ? "" : " if " + condition) + (enabled ? "" : " (disabled)");
  }
}
