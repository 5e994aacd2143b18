// Stand-in for the IDE's XDebugSession: one debugging run as the IDE shows it (position, frames,
// breakpoint states, console). XDebugSessionImpl is the implementation.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XDebugSession {
  DataKey<XDebugSession> DATA_KEY = DataKey.create("XDebugSession");

  XDebugProcess getDebugProcess();

  Project getProject();

  void setPauseActionSupported(boolean isSupported);

  /**
   * Hands the breakpoints to the process's breakpoint handlers.
   */
  void initBreakpoints();

  @Nullable
  ConsoleView getConsoleView();

  void positionReached(XSuspendContext suspendContext);

  void updateBreakpointPresentation(XLineBreakpoint<?> breakpoint, @Nullable Icon icon, @Nullable String errorMessage);

  void reportError(String message);

  void resume();

  void stop();

  boolean isSuspended();

  @Nullable
  XSuspendContext getSuspendContext();

  @Nullable
  XStackFrame getCurrentStackFrame();

  @Nullable
  XSourcePosition getCurrentPosition();

  void addSessionListener(XDebugSessionAdapter listener);

  void rebuildViews();
}
