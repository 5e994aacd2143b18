package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.BreakpointBase;
import org.jetbrains.debugger.BreakpointTarget;
import org.jetbrains.wip.protocol.debugger.LocationValue;

/**
 * A breakpoint set by URL. The browser may resolve it in several scripts, each giving one
 * location.
 */
final class WipBreakpoint extends BreakpointBase {
  private final WipBreakpointManager manager;
  /**
   * The browser's id of the breakpoint, null while it is not set there.
   */
  volatile String vmId;
  /**
   * Copy-on-write, because resolved events add to it while paused frames are matched against it.
   */
  final List<LocationValue> locations = new CopyOnWriteArrayList<LocationValue>();

  WipBreakpoint(@NotNull WipBreakpointManager manager, @NotNull BreakpointTarget target, int line, int column, @Nullable String condition, boolean enabled) {
    super(target, line, column, condition, enabled);
    this.manager = manager;
  }

  /**
   * The browser can't change a breakpoint: a changed one is removed and, if enabled, set anew.
   */
  @NotNull
  @Override
  protected ActionCallback doFlush() {
    return manager.update(this);
  }
}
