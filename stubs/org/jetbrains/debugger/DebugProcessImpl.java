// Stand-in for the script debugger's DebugProcessImpl: the debug process of a VM connection.
package org.jetbrains.debugger;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.javascript.debugger.impl.JSDebugProcess;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.intellij.util.io.socketConnection.SocketConnectionListener;
import com.intellij.xdebugger.*;
import com.intellij.xdebugger.breakpoints.*;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.javascript.debugger.JavaScriptSmartStepIntoHandler;
import com.jetbrains.javascript.debugger.LineBreakpointHandler;
import com.jetbrains.javascript.debugger.scripts.VmScriptFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.sourcemap.MappingEntry;
import org.jetbrains.debugger.sourcemap.SourceMap;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DebugProcessImpl<C extends VmConnection<?>> extends XDebugProcess implements Disposable, JSDebugProcess<C> {
  protected static final Logger LOG = Logger.getInstance(DebugProcessImpl.class);

  protected final C connection;
  protected final DebuggableFileFinder finder;
  protected final ExecutionResult executionResult;
  protected final ConcurrentMap<Url, VirtualFile> urlToFileCache = ContainerUtil.newConcurrentMap();
  protected final ScriptRegistry scriptManager = new ScriptRegistry();
  protected XBreakpointHandler<?>[] breakpointHandlers;
  protected LineBreakpointHandler lineBreakpointHandler;
  protected volatile StepAction lastStep;
  protected volatile boolean isForceStep;
  protected volatile CallFrame lastCallFrame;
  protected final AtomicBoolean repeatStepInto = new AtomicBoolean();

  /**
   * This stub ignores the smartStepIntoHandler argument and keeps no handler, so
   * getSmartStepIntoHandler falls back to XDebugProcess's default of null, unlike the script
   * debugger's DebugProcessImpl, which stores the handler and returns it from that method.
   */
  protected DebugProcessImpl(@NotNull XDebugSession session, @NotNull DebuggableFileFinder finder, JavaScriptSmartStepIntoHandler smartStepIntoHandler,
                             @Nullable ExecutionResult executionResult, @NotNull C connection) {
    super(session);
    this.finder = finder;
    this.executionResult = executionResult;
    this.connection = connection;
    // the IDE shows the connection's state; a closed connection ends the session
    connection.addListener(new SocketConnectionListener() {
      @Override
      public void statusChanged(ConnectionStatus status) {
        getSession().rebuildViews();
        if (status == ConnectionStatus.DISCONNECTED || status == ConnectionStatus.DETACHED) {
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              getSession().stop();
            }
          });
        }
      }
    }, this);
  }

  @Override
  public String getCurrentStateMessage() {
    return connection.getState().getMessage();
  }

  @NotNull
  public abstract DebuggerViewSupport getDebuggerViewSupport();

  @Nullable
  public Vm getVm() {
    return connection.getVm();
  }

  public C getConnection() {
    return connection;
  }

  @Override
  public DebuggableFileFinder getFinder() {
    return finder;
  }

  @Override
  public boolean filesOnlyInLocalFileSystem() {
    return false;
  }

  @Override
  public Iterable<Script> getScripts() {
    return scriptManager;
  }

  public boolean checkCanPerformCommands() {
    return getVm() != null;
  }

  @Nullable
  protected ProcessHandler doGetProcessHandler() {
    return executionResult == null ? null : executionResult.getProcessHandler();
  }

  @Override
  public XBreakpointHandler<?>[] getBreakpointHandlers() {
    return breakpointHandlers;
  }

  // lastStep: the step in progress (none for CONTINUE)
  protected void continueVm(@NotNull StepAction stepAction) {
    lastStep = stepAction == StepAction.CONTINUE ? null : stepAction;
    getVm().getSuspendContextManager().continueVm(stepAction, 1);
  }

  private void step(StepAction stepAction) {
    SuspendContext context = getVm().getSuspendContextManager().getContext();
    lastCallFrame = context == null ? null : context.getTopFrame();
    continueVm(stepAction);
  }

  @Override
  public void startStepOver() {
    step(StepAction.OVER);
  }

  @Override
  public void startStepInto() {
    step(StepAction.IN);
  }

  @Override
  public void startStepOut() {
    step(StepAction.OUT);
  }

  @Override
  public void runToPosition(@NotNull XSourcePosition position) {
    lineBreakpointHandler.getManager().runToLocation(position);
  }

  // the current frame's
  @Override
  public XDebuggerEvaluator getEvaluator() {
    XStackFrame frame = getSession().getCurrentStackFrame();
    return frame == null ? null : frame.getEvaluator();
  }

  public void setBreakpointRequested(@NotNull XLineBreakpoint<?> breakpoint, boolean onlySourceMappedBreakpoints) {
    lineBreakpointHandler.setBreakpoint(this, breakpoint);
  }

  public void processBreakpoint(@NotNull SuspendContext context, @NotNull XBreakpoint<?> breakpoint, @Nullable Script script) {
    setOverlay();
    getSession().positionReached(getDebuggerViewSupport().createSuspendContext(context, script));
  }

  protected void setOverlay() {
  }

  // the views have no elements (DOM) tab here
  protected void setElementsInspectorEnabled(boolean enabled) {
  }

  @Nullable
  public VirtualFile findFile(@NotNull Url url) {
    return finder.findFile(url);
  }

  // a script without a file of its own gets one holding its source
  @Override
  public VirtualFile findFile(@NotNull HasUrl script) {
    VirtualFile file = findFile(script.getUrl());
    if (file != null || !(script instanceof Script) || getVm() == null) {
      return file;
    }
    VirtualFile old = urlToFileCache.putIfAbsent(script.getUrl(), file = new VmScriptFile((Script)script, getVm().getScriptManager()));
    return old == null ? file : old;
  }

  // through the script's source map, else in the script's file
  @Nullable
  public SourceInfo getSourceInfo(@Nullable String functionName, @NotNull Script script, int line, int column) {
    SourceMap map = script.getSourceMap();
    if (map != null) {
      MappingEntry found = null;
      for (MappingEntry entry : map.getMappings().getMappings()) {
        if (entry.getGeneratedLine() > line || (entry.getGeneratedLine() == line && entry.getGeneratedColumn() > column && found != null)) {
          break;
        }
        if (entry.getGeneratedLine() == line && entry.getSource() != -1) {
          found = entry;
        }
      }
      VirtualFile file = found == null ? null : findFile(map.getSourceResolver().getCanonicalizedSources()[found.getSource()]);
      if (file != null) {
        return new SourceInfo(file, found.getSourceLine());
      }
    }
    VirtualFile file = findFile(script);
    return file == null ? null : new SourceInfo(file, correctScriptLine(file, script, line));
  }

  // the line of the file that a line of the script (which is in the file) is
  protected int correctScriptLine(@NotNull VirtualFile file, @NotNull Script script, int line) {
    return line;
  }

  public String normalizeMemberName(@Nullable String name) {
    return name;
  }

  public void consoleCleared() {
  }

  @Override
  public void stop() {
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
  }

  public static final class ScriptRegistry extends CopyOnWriteArraySet<Script> {
    public void addScript(Script script) {
      add(script);
    }

    public void removeScript(Script script) {
      remove(script);
    }
  }
}
