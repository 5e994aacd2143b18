// Stand-in for the IDE's XDebuggerManager: starts debug sessions of a project and keeps the
// project's breakpoints, handing each added or removed one to the running sessions.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
  private static final Map<Project, XDebuggerManager> INSTANCES = new HashMap<Project, XDebuggerManager>();

  private final Project project;
  private final List<XBreakpoint<?>> breakpoints = new CopyOnWriteArrayList<XBreakpoint<?>>();
  private final List<XDebugSessionImpl> sessions = new CopyOnWriteArrayList<XDebugSessionImpl>();

  private XDebuggerManager(Project project) {
    this.project = project;
  }

  public static synchronized XDebuggerManager getInstance(Project project) {
    XDebuggerManager manager = INSTANCES.get(project);
    if (manager == null) {
      manager = new XDebuggerManager(project);
      INSTANCES.put(project, manager);
    }
    return manager;
  }

  /**
   * Creates the session, lets the starter create its process, then initializes them: the process
   * is told, its console created and, when it can take them, the breakpoints registered.
   */
  public XDebugSession startSessionAndShowTab(String sessionName, @Nullable Icon icon, @Nullable Object contentToReuse,
                                              boolean showToolWindowOnSuspendOnly, XDebugProcessStarter starter) throws ExecutionException {
    // The name, icon, content to reuse and tool-window flag are ignored in this stub; the platform
    // uses them for the debug tab it shows.
    XDebugSessionImpl session = new XDebugSessionImpl(project, this);
    session.init(starter.start(session));
    sessions.add(session);
    return session;
  }

  /**
   * The session started last that is not stopped.
   */
  @Nullable
  public XDebugSession getCurrentSession() {
    for (int i = sessions.size() - 1; i >= 0; i--) {
      if (!sessions.get(i).isStopped()) {
        return sessions.get(i);
      }
    }
    return null;
  }

  public List<XBreakpoint<?>> getBreakpoints() {
    return breakpoints;
  }

  public void addBreakpoint(XBreakpoint<?> breakpoint) {
    breakpoints.add(breakpoint);
    for (XDebugSessionImpl session : sessions) {
      session.registerBreakpoint(breakpoint, true);
    }
  }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    if (breakpoints.remove(breakpoint)) {
      for (XDebugSessionImpl session : sessions) {
        session.registerBreakpoint(breakpoint, false);
      }
    }
  }
}
