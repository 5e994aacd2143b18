// Implementation of the XDebugSession stand-in. It prints what the IDE would show: the position
// reached, breakpoint states, errors, the process's state and the session's end. The start drives
// it: resume, stepOver/Into/Out, runToPosition, pause, stop.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointImpl;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebugSessionImpl implements XDebugSession {
  private final Project project;
  private final XDebuggerManager manager;
  private final List<XDebugSessionAdapter> listeners = new CopyOnWriteArrayList<XDebugSessionAdapter>();
  private XDebugProcess debugProcess;
  private ConsoleView consoleView;
  private XSuspendContext suspendContext;
  private volatile XStackFrame currentStackFrame;
  private volatile boolean breakpointsInitialized;
  private volatile boolean stopped;
  private volatile String stateMessage;

  public XDebugSessionImpl(Project project, XDebuggerManager manager) {
    this.project = project;
    this.manager = manager;
  }

  public void init(XDebugProcess process) {
    debugProcess = process;
    process.sessionInitialized();
    ExecutionConsole console = process.createConsole();
    consoleView = console instanceof ConsoleView ? (ConsoleView)console : null;
    rebuildViews();
    if (process.checkCanInitBreakpoints()) {
      initBreakpoints();
    }
  }

  @Override
  public XDebugProcess getDebugProcess() {
    return debugProcess;
  }

  @Override
  public Project getProject() {
    return project;
  }

  /**
   * The argument is ignored: in the IDE it enables or disables the Pause action, while here
   * pause() asks the process to pause whatever was set.
   */
  @Override
  public void setPauseActionSupported(boolean isSupported) {
  }

  @Override
  public void initBreakpoints() {
    if (!breakpointsInitialized) {
      breakpointsInitialized = true;
      for (XBreakpoint<?> breakpoint : manager.getBreakpoints()) {
        registerBreakpoint(breakpoint, true);
      }
    }
  }

  /**
   * Hands the breakpoint to the handlers of its type (once breakpoints are initialized).
   */
  @SuppressWarnings("unchecked")
  public void registerBreakpoint(XBreakpoint<?> breakpoint, boolean register) {
    if (!breakpointsInitialized || stopped) {
      return;
    }
    for (XBreakpointHandler handler : debugProcess.getBreakpointHandlers()) {
      if (handler.getBreakpointTypeClass() == ((XBreakpointImpl<?>)breakpoint).getTypeClass()) {
        if (register) {
          handler.registerBreakpoint(breakpoint);
        }
        else {
          handler.unregisterBreakpoint(breakpoint, false);
        }
      }
    }
  }

  @Nullable
  @Override
  public ConsoleView getConsoleView() {
    return consoleView;
  }

  @Override
  public void positionReached(XSuspendContext suspendContext) {
    XExecutionStack stack = suspendContext.getActiveExecutionStack();
    XStackFrame frame = stack == null ? null : stack.getTopFrame();
    synchronized (this) {
      this.suspendContext = suspendContext;
      currentStackFrame = frame;
    }
    XSourcePosition position = frame == null ? null : frame.getSourcePosition();
    System.out.println(position == null ? "Paused" : "Paused at " + toString(position));
    // told on the event dispatch thread, as the views are: not on the thread that reads the VM
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        for (XDebugSessionAdapter listener : listeners) {
          listener.sessionPaused();
        }
      }
    });
  }

  /**
   * Prints the breakpoint's state, where the IDE updates its gutter icon and tooltip; any icon but
   * the verified one is printed as invalid with the error message.
   */
  @Override
  public void updateBreakpointPresentation(XLineBreakpoint<?> breakpoint, @Nullable Icon icon, @Nullable String errorMessage) {
    XSourcePosition position = breakpoint.getSourcePosition();
    System.out.println("Breakpoint " + (position == null ? "" : toString(position)) +
                       (icon == AllIcons.Debugger.Db_verified_breakpoint ? " verified" : " invalid: " + errorMessage));
  }

  private static String toString(XSourcePosition position) {
    return position.getFile().getPath() + ":" + (position.getLine() + 1);
  }

  /**
   * Prints the message, where the IDE shows it to the user as an error notification.
   */
  @Override
  public void reportError(String message) {
    System.out.println("Error: " + message);
  }

  /**
   * Leaves the suspended state; false when not suspended.
   */
  private boolean doResume() {
    synchronized (this) {
      if (suspendContext == null) {
        return false;
      }
      suspendContext = null;
      currentStackFrame = null;
    }
    for (XDebugSessionAdapter listener : listeners) {
      listener.sessionResumed();
    }
    return true;
  }

  @Override
  public void resume() {
    if (doResume()) {
      debugProcess.resume();
    }
  }

  public void stepOver() {
    if (doResume()) {
      debugProcess.startStepOver();
    }
  }

  public void stepInto() {
    if (doResume()) {
      debugProcess.startStepInto();
    }
  }

  public void stepOut() {
    if (doResume()) {
      debugProcess.startStepOut();
    }
  }

  public void runToPosition(XSourcePosition position) {
    if (doResume()) {
      debugProcess.runToPosition(position);
    }
  }

  public void pause() {
    debugProcess.startPausing();
  }

  @Override
  public void stop() {
    if (!stopped) {
      stopped = true;
      doResume();
      debugProcess.stop();
      for (XDebugSessionAdapter listener : listeners) {
        listener.sessionStopped();
      }
      System.out.println("Session stopped");
    }
  }

  public boolean isStopped() {
    return stopped;
  }

  @Override
  public synchronized boolean isSuspended() {
    return suspendContext != null;
  }

  @Nullable
  @Override
  public synchronized XSuspendContext getSuspendContext() {
    return suspendContext;
  }

  @Nullable
  @Override
  public XStackFrame getCurrentStackFrame() {
    return currentStackFrame;
  }

  @Nullable
  @Override
  public XSourcePosition getCurrentPosition() {
    XStackFrame frame = currentStackFrame;
    return frame == null ? null : frame.getSourcePosition();
  }

  @Override
  public void addSessionListener(XDebugSessionAdapter listener) {
    listeners.add(listener);
  }

  @Override
  public void rebuildViews() {
    String message = debugProcess == null ? null : debugProcess.getCurrentStateMessage();
    if (message != null && !message.equals(stateMessage)) {
      System.out.println(stateMessage = message);
    }
  }
}
