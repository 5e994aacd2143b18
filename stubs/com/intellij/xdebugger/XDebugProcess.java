// Stand-in for the IDE's XDebugProcess: the debugger back end a debug session drives (resume,
// step, pause, stop, breakpoints, console, evaluation).
package com.intellij.xdebugger;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import org.jetbrains.annotations.Nullable;

public abstract class XDebugProcess {
  private final XDebugSession session;

  protected XDebugProcess(XDebugSession session) {
    this.session = session;
  }

  public XDebugSession getSession() {
    return session;
  }

  /**
   * The handlers the session hands its breakpoints to, each for its breakpoint type.
   */
  public XBreakpointHandler<?>[] getBreakpointHandlers() {
    return new XBreakpointHandler[0];
  }

  /**
   * False: the process calls session.initBreakpoints() itself once it can take breakpoints.
   */
  public boolean checkCanInitBreakpoints() {
    return true;
  }

  public void sessionInitialized() {
  }

  public abstract void startStepOver();

  public abstract void startStepInto();

  public abstract void startStepOut();

  public void startPausing() {
  }

  public abstract void resume();

  public abstract void stop();

  public abstract void runToPosition(XSourcePosition position);

  // what the frames view shows while not paused
  @Nullable
  public String getCurrentStateMessage() {
    return null;
  }

  @Nullable
  public XDebuggerEvaluator getEvaluator() {
    return null;
  }

  public ExecutionConsole createConsole() {
    return new ConsoleViewImpl();
  }

  @Nullable
  public XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return null;
  }

  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar) {
  }

  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) {
    registerAdditionalActions(leftToolbar, topToolbar);
  }
}
