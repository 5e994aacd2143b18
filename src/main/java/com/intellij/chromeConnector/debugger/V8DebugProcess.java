/*
 * Drives an IDE debug session against a V8 VM connection. It creates the breakpoint handlers once
 * the connection is up, and it keeps the script manager and each script's source map current as
 * scripts load and are collected. On every VM suspend it decides whether to report a breakpoint,
 * show a plain position, or resume and keep stepping. VM events reach it through the inner
 * listener registered in the constructor. Suspend handling passes through synthetic-suspend hooks,
 * the smart step-into check, exception breakpoints, the lookup of VM breakpoints hit, and the
 * stepping filters, in that order. State shared across these paths includes the pending step-into
 * target, the breakpoint manager and handlers (made once), the URL-to-file cache and the lazily
 * made global evaluator.
 */
package com.intellij.chromeConnector.debugger;

import com.google.gson.JsonParseException;
import com.intellij.chromeConnector.debugger.frame.ChromeSuspendContext;
import com.intellij.diagnostic.AttachmentFactory;
import com.intellij.diagnostic.LogMessageEx;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.console.GutterContentProvider;
import com.intellij.execution.console.LanguageConsoleBuilder;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;
import com.intellij.util.SystemProperties;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.SmartHashSet;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.intellij.util.io.socketConnection.SocketConnectionListener;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.javascript.debugger.ConsolePrinter;
import com.jetbrains.javascript.debugger.JavaScriptDebugAware;
import com.jetbrains.javascript.debugger.JavaScriptSmartStepIntoHandler;
import com.jetbrains.javascript.debugger.LineBreakpointHandler;
import com.jetbrains.javascript.debugger.Location;
import com.jetbrains.javascript.debugger.SourceMapHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.ContextDependentAsyncResultConsumer;
import org.jetbrains.debugger.DebugEventAdapter;
import org.jetbrains.debugger.DebugProcessImpl;
import org.jetbrains.debugger.HasUrl;
import org.jetbrains.debugger.RejectErrorReporter;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptManager;
import org.jetbrains.debugger.SourceInfo;
import org.jetbrains.debugger.StepAction;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.SuspendState;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.sourcemap.SourceMap;
import org.jetbrains.debugger.sourcemap.SourceMapDecoder;
import org.jetbrains.debugger.sourcemap.SourceResolver;
import org.jetbrains.io.LocalFileFinder;
import org.jetbrains.wip.WipScriptManager;

public abstract class V8DebugProcess<C extends VmConnection<?>> extends DebugProcessImpl<C> {
  /**
   * Written by the smart step-into handler when a variant is chosen and read when the VM next
   * suspends, which can happen on another thread; hence volatile. It holds a value only while a
   * smart step into is still looking for its target function.
   */
  private volatile JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant expectedFunction;

  private ChromeExceptionBreakpointHandler exceptionBreakpointHandler;

  private final V8ValueMarkerProvider markerProvider;

  protected LineBreakpointManagerImpl lineBreakpointManager;

  /**
   * Guards doInitBreakpoints so that its body runs at most once, even if it is called repeatedly
   * or concurrently.
   */
  private final AtomicBoolean breakpointsInitiated = new AtomicBoolean();
  /**
   * Makes sure the connection gets at most one listener that waits for the CONNECTED status.
   */
  private final AtomicBoolean connectedListenerAdded = new AtomicBoolean();

  private GlobalEvaluator globalEvaluator;

  protected final ConsolePrinter consolePrinter;
  
  private final JavaScriptDebuggerViewSupport debuggerViewSupport;

  public V8DebugProcess(@NotNull XDebugSession session, @NotNull DebuggableFileFinder finder, @NotNull C connection, @Nullable ExecutionResult executionResult) {
    // The smart step-into handler only records the chosen function and steps in. Whether the VM
    // really entered that function is decided later, in processStepIntoFunction, on the next
    // suspend.
    super(session, finder, new JavaScriptSmartStepIntoHandler(session) {
      @Override
      public void startStepInto(@NotNull JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant variant) {
        V8DebugProcess debugProcess = (V8DebugProcess)mySession.getDebugProcess();
        debugProcess.expectedFunction = variant;
        debugProcess.continueVm(StepAction.IN);
      }
    }, executionResult, connection);

    markerProvider = new V8ValueMarkerProvider(this);
    consolePrinter = new ConsolePrinter(this, isLineRelationshipComputable());

    connection.addDebugListener(new MyDebugEventListener(), this);

    session.setPauseActionSupported(true);
    
    // Created last through an overridable factory method, so a subclass can supply its own view
    // support; getDebuggerViewSupport returns this instance.
    debuggerViewSupport = createDebuggerViewSupport();
  }

  protected JavaScriptDebuggerViewSupport createDebuggerViewSupport() {
    return new JavaScriptDebuggerViewSupport(this);
  }

  @NotNull
  @Override
  public JavaScriptDebuggerViewSupport getDebuggerViewSupport() {
    return debuggerViewSupport;
  }

  protected boolean isLineRelationshipComputable() {
    return true;
  }

  /**
   * When the connection is already CONNECTED, breakpoints are set up now without asking the
   * session to push its breakpoints, and the method reports whether handlers exist. Otherwise it
   * registers a one-time status listener that initialises breakpoints, including the session's,
   * once connected, and it returns false.
   */
  public boolean checkCanInitBreakpoints() {
    if (connection.getState().getStatus() == ConnectionStatus.CONNECTED) {
      initBreakpoints(false);
      return breakpointHandlers != null;
    }
    if (connectedListenerAdded.compareAndSet(false, true)) {
      connection.addListener(new SocketConnectionListener() {
        @Override
        public void statusChanged(@NotNull ConnectionStatus status) {
          if (status == ConnectionStatus.CONNECTED) {
            V8DebugProcess.this.initBreakpoints(true);
          }
        }
      }, V8DebugProcess.this);
    }
    return false;
  }

  protected void initBreakpoints(boolean initSessionBreakpoints) {
    doInitBreakpoints(initSessionBreakpoints);
  }

  protected void breakpointsWillBeInitialized() {
  }

  /**
   * Returns false if breakpoints were already set up. Otherwise it builds the line and exception
   * handlers, plus one extra line handler for each breakpoint type contributed by
   * JavaScriptDebugAware extensions, stores them in breakpointHandlers, and returns true. It
   * requires a live VM.
   */
  protected final boolean doInitBreakpoints(boolean initSessionBreakpoints) {
    if (!breakpointsInitiated.compareAndSet(false, true)) {
      return false;
    }

    LOG.assertTrue(getVm() != null);

    lineBreakpointManager = new LineBreakpointManagerImpl(this);
    lineBreakpointHandler = new LineBreakpointHandler(JavaScriptBreakpointType.class, lineBreakpointManager, false);
    exceptionBreakpointHandler = new ChromeExceptionBreakpointHandler(this);

    // A set is used, so extensions that report the same breakpoint type with the same
    // source-mapped-only flag yield only one extra handler.
    Set<Pair<XLineBreakpointType<?>,Boolean>> additionalHandlers = null;
    for (JavaScriptDebugAware manager : JavaScriptDebugAware.EP_NAME.getExtensions()) {
      XLineBreakpointType<?> breakpointType = manager.getBreakpointTypeClass(getSession().getProject());
      if (breakpointType != null) {
        if (additionalHandlers == null) {
          additionalHandlers = new SmartHashSet<Pair<XLineBreakpointType<?>,Boolean>>();
        }
        additionalHandlers.add(new Pair<XLineBreakpointType<?>, Boolean>(breakpointType, manager.isOnlySourceMappedBreakpoints()));
      }
    }

    if (additionalHandlers != null) {
      List<XBreakpointHandler<?>> handlers = new ArrayList<XBreakpointHandler<?>>();
      handlers.add(lineBreakpointHandler);
      handlers.add(exceptionBreakpointHandler);
      for (Pair<XLineBreakpointType<?>, Boolean> handler : additionalHandlers) {
        // Every extra handler shares the single lineBreakpointManager. The flag from
        // isOnlySourceMappedBreakpoints is passed as the handler's third argument.
        handlers.add(new LineBreakpointHandler(handler.first.getClass(), lineBreakpointManager, handler.second));
      }
      breakpointHandlers = handlers.toArray(new XBreakpointHandler[handlers.size()]);
    }
    else {
      // With no extension types, only the built-in line and exception handlers are installed.
      breakpointHandlers = new XBreakpointHandler[]{lineBreakpointHandler, exceptionBreakpointHandler};
    }
    // The subclass hook runs after breakpointHandlers is assigned but before the session is asked
    // to push its breakpoints, so the hook sees the final handler array.
    breakpointsWillBeInitialized();

    if (initSessionBreakpoints) {
      // The session's breakpoint initialisation runs inside a read action, and the token is
      // finished even if it throws.
      AccessToken token = ReadAction.start();
      try {
        getSession().initBreakpoints();
      }
      finally {
        token.finish();
      }
    }
    return true;
  }

  /**
   * Does nothing when there is no VM. Otherwise the caller's processor visits each script, and its
   * boolean result is passed straight back to the script manager.
   */
  public void forEachScript(@NotNull final Processor<Script> scriptProcessor) {
    Vm vm = getConnection().getVm();
    if (vm != null) {
      //noinspection deprecation
      vm.getScriptManager().forEachScript(new Processor<Script>() {
        @Override
        public boolean process(Script script) {
          return scriptProcessor.process(script);
        }
      });
    }
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    ProcessHandler processHandler = doGetProcessHandler();
    if (processHandler != null) {
      // When the debugged process is about to terminate, the debug session is stopped first, so
      // the VM connection is detached while it still exists.
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
          stop();
        }
      });
    }
  }

  /**
   * Breakpoints are removed from the VM on stop only when there is no process handler. That is the
   * case where the VM is not ended together with the session and would otherwise keep them.
   */
  protected boolean isRemoveAllBreakpointsOnStop() {
    return doGetProcessHandler() == null;
  }

  @Override
  public void stop() {
    // Once disposed, stop does nothing, so a second call after a completed stop is a no-op.
    if (Disposer.isDisposed(this)) {
      return;
    }

    ConsoleView consoleView = getSession().getConsoleView();
    // The REPL input editor is disabled on the event dispatch thread, so nothing can be typed into
    // a session that is stopping.
    if (consoleView instanceof LanguageConsoleView) {
      AppUIUtil.invokeOnEdt(new Runnable() {
        @Override
        public void run() {
          //noinspection ConstantConditions
          ((LanguageConsoleView)consoleView).getConsole().setConsoleEditorEnabled(false);
        }
      });
    }

    ActionCallback callback;
    // When breakpoints must be removed, detaching waits until removal has finished, whether it
    // succeeded or failed. The detach result is then forwarded to disconnectionCallback, so the
    // later doStop always follows detaching.
    if (isRemoveAllBreakpointsOnStop() && lineBreakpointManager != null && getVm() != null) {
      final ActionCallback disconnectionCallback = new ActionCallback(); // we must wait until debug session will be detached
      callback = disconnectionCallback;

      lineBreakpointManager.removeAllBreakpoints().doWhenProcessed(new Runnable() {
        @Override
        public void run() {
          connection.detachAndClose().notify(disconnectionCallback);
        }
      });
    }
    else {
      callback = connection.detachAndClose();
    }
    // The base stop runs only after detaching is processed, and this thread blocks for at most
    // 5000 ms. If the wait times out, stop returns and doStop still runs later, once the callback
    // completes.
    callback.doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        doStop();
      }
    }).waitFor(5000);
  }

  private void doStop() {
    super.stop();
  }

  @Override
  public void resume() {
    continueVm(StepAction.CONTINUE);
  }

  @Nullable
  @Override
  public VirtualFile findFile(@NotNull Url url) {
    // A cached file is returned only while it is still valid. Invalid entries are removed with the
    // two-argument remove, which leaves alone any valid file that another thread has put there
    // meanwhile.
    VirtualFile result = urlToFileCache.get(url);
    if (result != null) {
      if (result.isValid()) {
        return result;
      }
      else {
        urlToFileCache.remove(url, result);
      }
    }

    result = super.findFile(url);
    if (result != null) {
      // putIfAbsent keeps the first mapping stored for a URL; a concurrent lookup for the same URL
      // cannot replace it here.
      urlToFileCache.putIfAbsent(url, result);
    }
    return result;
  }

  public void startPausing() {
    // Asks the VM to suspend. A rejected request is reported to the session with the message
    // "Cannot pause".
    connection.getVm().getSuspendContextManager().suspend().doWhenRejected(new RejectErrorReporter(getSession(), "Cannot pause"));
  }

  public V8ValueMarkerProvider getMarkerProvider() {
    return markerProvider;
  }

  /**
   * Returns true when no smart step into is pending, or when the top frame lies in the expected
   * function; in the second case the pending target is cleared. Otherwise it issues another step
   * and returns false, so the caller drops this suspend. The first mismatch, while repeatStepInto
   * is still false, sets that flag and steps out; later mismatches step in.
   */
  private boolean processStepIntoFunction(@NotNull SuspendContext context, @NotNull Script script) {
    final JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant currentExpectedFunction = expectedFunction;
    if (currentExpectedFunction != null) {
      CallFrame topFrame = context.getTopFrame();
      if (topFrame == null || !compareFunctions(currentExpectedFunction, topFrame, script)) {
        continueVm(repeatStepInto.compareAndSet(false, true) ? StepAction.OUT : StepAction.IN);
        return false;
      }

      expectedFunction = null;
    }
    return true;
  }

  /**
   * The top frame's line and column are turned into an offset in the expected function's document.
   * The innermost PSI element of the same class at that offset must be the expected element.
   * Finally, the script's file must match the element's file at the line where the element starts.
   */
  private boolean compareFunctions(@NotNull JavaScriptSmartStepIntoHandler.FunctionStepIntoVariant expectedFunction, @NotNull CallFrame topFrame, @NotNull Script script) {
    PsiElement element = expectedFunction.getElement();
    int offset;
    final Document document;
    final VirtualFile virtualFile;
    AccessToken token = ReadAction.start();
    try {
      if (!element.isValid()) {
        return false;
      }

      PsiFile psiFile = element.getContainingFile();
      virtualFile = psiFile.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }

      document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
      // Rejects frame lines beyond the document before getLineStartOffset is called. For example,
      // with a 10-line document, line indexes 0 to 9 pass and 10 is rejected.
      if (document == null || document.getLineCount() <= topFrame.getLine()) {
        return false;
      }

      // Example: if the frame's line starts at offset 40 and the column is 5, the offset checked
      // is 45.
      offset = document.getLineStartOffset(topFrame.getLine()) + topFrame.getColumn();

      if (element instanceof JSNamedElementProxy) {
        element = ((JSNamedElementProxy)element).getElement();
        if (!element.isValid()) {
          return false;
        }
      }

      // With strict set to false, getParentOfType can return the leaf element itself, so a
      // function element that starts exactly at the offset still matches.
      if (!element.equals(PsiTreeUtil.getParentOfType(psiFile.findElementAt(offset), element.getClass(), false))) {
        return false;
      }
    }
    finally {
      token.finish();
    }

    VirtualFile fileForScript = findFile(script);
    return fileForScript != null && isScriptFileEquals(script, fileForScript, virtualFile, document.getLineNumber(element.getNode().getStartOffset()));
  }

  /**
   * Subclass hook for suspends that the VM did not report as breakpoint hits. Returning null keeps
   * normal handling. Returning SKIP means the subclass has already dealt with the suspend.
   * Returning any other value supplies the breakpoint to report.
   */
  @Nullable
  protected SyntheticSuspendBreakpointInfo getSyntheticSuspend(@NotNull SuspendContext context, @NotNull Script script) {
    return null;
  }

  /**
   * A missing breakpoint resumes the VM and returns SKIP, so the caller ends handling of this
   * suspend. Otherwise the breakpoint is wrapped to be reported.
   */
  @NotNull
  protected final SyntheticSuspendBreakpointInfo getInfoOrResume(@Nullable XLineBreakpoint<?> breakpoint) {
    if (breakpoint == null) {
      resume();
      return SyntheticSuspendBreakpointInfo.SKIP;
    }
    else {
      return new SyntheticSuspendBreakpointInfo(breakpoint);
    }
  }

  /**
   * A script that had no source map is removed before the map is set and added again afterwards,
   * so the script manager registers it with its map in place. A script that already had a map just
   * gets it replaced. In both cases the line breakpoints are then mapped again.
   */
  protected final void sourceMapFound(@NotNull Script script, @NotNull SourceMap sourceMap) {
    boolean reAdd = script.getSourceMap() == null;
    if (reAdd) {
      scriptManager.removeScript(script);
    }
    script.setSourceMap(sourceMap);
    if (reAdd) {
      scriptManager.addScript(script);
    }
    sourceMapUpdated();
  }

  /**
   * Requires lineBreakpointHandler to exist, so breakpoints must have been initialised first. Each
   * breakpoint that the handler reports as newly mapped is set in the VM at the first of its
   * locations, and that location list must not be empty.
   */
  private void sourceMapUpdated() {
    assert lineBreakpointHandler != null;
    List<Pair<XLineBreakpoint<?>, List<Location>>> breakpoints = lineBreakpointHandler.sourceMapUpdated(this);
    if (breakpoints.isEmpty()) {
      return;
    }

    Vm vm = getVm();
    // frame stays null when there is no VM, no current suspend, or no top frame; in that case no
    // breakpoint is treated as the current stop.
    SuspendContext context = vm == null ? null : vm.getSuspendContextManager().getContext();
    CallFrame frame = context == null ? null : context.getTopFrame();

    XBreakpoint<?> breakpoint = null;
    for (Pair<XLineBreakpoint<?>, List<Location>> pair : breakpoints) {
      Location location = pair.second.get(0);
      // Only the first re-mapped breakpoint that sits exactly at the current top frame's line and
      // column is taken. It is processed as the reason for the current suspend, and set in the VM
      // like the others.
      if (breakpoint == null && frame != null && (frame.getLine() == location.getLine() && frame.getColumn() == location.getColumn())) {
        assert context != null;
        Script script = context.getScript();
        if (script != null && isActualBreakFile(pair.first, script)) {
          breakpoint = pair.first;
        }
      }
      lineBreakpointManager.setBreakpoint(pair.first, location);
    }

    if (breakpoint != null) {
      assert context != null;
      processBreakpoint(context, breakpoint, context.getScript());
    }
  }

  /**
   * Returns true when the breakpoint has no position or no file is found for the script. With
   * nothing to compare, the breakpoint is not rejected.
   */
  private boolean isActualBreakFile(@NotNull XBreakpoint<?> breakpoint, @NotNull Script script) {
    VirtualFile fileForScript = findFile(script);
    XSourcePosition breakpointPosition = breakpoint.getSourcePosition();
    if (breakpointPosition == null || fileForScript == null) {
      return true;
    }

    return isScriptFileEquals(script, fileForScript, breakpointPosition.getFile(), breakpointPosition.getLine());
  }

  /**
   * Checks whether the file found for the script is the expected file, directly, via canonical files, via remote URLs or via source maps.
   */
  private boolean isScriptFileEquals(@NotNull Script script, @NotNull VirtualFile fileForScript, VirtualFile expectedFile, int expectedLine) {
    if (fileForScript.equals(expectedFile)) {
      return true;
    }

    Url scriptUrl = script.getUrl();
    // A match through canonical files also caches the script URL to the expected file, so later
    // findFile calls for that URL return it directly.
    if (fileForScript.equals(expectedFile.getCanonicalFile()) || expectedFile.equals(fileForScript.getCanonicalFile())) {
      // associate script URL with the expected file (e.g. for symlinks)
      urlToFileCache.put(scriptUrl, expectedFile);
      return true;
    }

    // These are the remote URLs that the file finder maps the expected file to. They are compared
    // while ignoring URL parameters, with case sensitivity following the local file system.
    List<Url> expectedIdeUrls = finder.getRemoteUrls(expectedFile);
    if (Urls.equalsIgnoreParameters(scriptUrl, expectedIdeUrls, SystemInfoRt.isFileSystemCaseSensitive)) {
      return true;
    }

    // Source maps map the expected file and line back to generated locations; the files match if
    // any of those generated URLs equals the script URL.
    for (Location rawLocation : SourceMapHelper.getRawLocations(this, expectedIdeUrls, expectedFile, expectedLine)) {
      if (Urls.equals(rawLocation.getUrl(), scriptUrl, SystemInfoRt.isFileSystemCaseSensitive, true)) {
        return true;
      }
    }
    return false;
  }

  protected boolean isLibraryFile(@NotNull final Script script) {
    final VirtualFile file = findFile(script);
    if (file == null) {
      return false;
    }

    final Project project = getSession().getProject();
    // The check needs project indexes. Only a result of exactly Boolean.TRUE counts, so a null
    // result, including when the read action cannot run in smart mode, means not a library file.
    return DumbService.getInstance(project).tryRunReadActionInSmartMode(new Computable<Boolean>() {
      @Override
      public Boolean compute() {
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
        // A file counts as library code if it is in library sources or classes, or if it is
        // outside project content and its script has no source map.
        return fileIndex.isInLibrarySource(file) || fileIndex.isInLibraryClasses(file) || (!fileIndex.isInContent(file) && script.getSourceMap() == null);
      }
    }, null) == Boolean.TRUE;
  }

  /**
   * Used when no breakpoint explains the stop. It sets the overlay, drops pending run-to-location
   * breakpoints and reports a plain position to the session.
   */
  protected void suspendedWithoutBreakpoint(@NotNull SuspendContext context, @NotNull Script script) {
    setOverlay();
    lineBreakpointManager.clearRunToLocationBreakpoints();
    getSession().positionReached(new ChromeSuspendContext(debuggerViewSupport, context, script));
  }

  /**
   * When data is passed, it is decoded directly. Otherwise the map file is located first: a null
   * URL gives no file, and a local URL is looked up on disk. For other URLs, a sibling of the
   * script's own file is used; for example, for app.js next to it, the file app.js.map in the same
   * directory. Returns null if the file is missing or cannot be read.
   */
  @Nullable
  public SourceMap decodeSourceMap(@Nullable final Url sourceMapUrl, @Nullable String sourceMapData, @NotNull final HasUrl script) {
    if (sourceMapData == null) {
      VirtualFile virtualFile;
      if (sourceMapUrl == null) {
        virtualFile = null;
      }
      else if (sourceMapUrl.isInLocalFileSystem()) {
        virtualFile = LocalFileFinder.findFile(sourceMapUrl.getPath());
      }
      else {
        VirtualFile scriptFile = findFile(script);
        virtualFile = scriptFile == null ? null : scriptFile.getParent().findChild(scriptFile.getName() + ".map");
      }

      if (virtualFile == null) {
        LOG.info("Cannot find source map " + sourceMapUrl);
        return null;
      }

      try {
        sourceMapData = VfsUtilCore.loadText(virtualFile);
      }
      catch (IOException e) {
        LOG.error(e);
        return null;
      }
    }

    try {
      return SourceMapDecoder.decode(sourceMapData, new SourceMapDecoder.SourceResolverFactory() {
        @NotNull
        @Override
        public SourceResolver create(@NotNull List<String> sourcesUrl, @Nullable List<String> sourcesContent) {
          // Sources in the map are resolved against the map's URL, or against the script's URL for
          // inline map data where no map URL exists.
          return new SourceResolver(sourcesUrl, filesOnlyInLocalFileSystem(), sourceMapUrl == null ? script.getUrl() : sourceMapUrl, sourcesContent);
        }
      });
    }
    catch (JsonParseException e) {
      // Malformed JSON is only logged as a warning. Any other failure is logged as an error with
      // the map text attached. Both paths return null.
      LOG.warn("Cannot decode sourcemap " + sourceMapUrl + " " + e.getMessage());
    }
    catch (Throwable e) {
      LOG.error(LogMessageEx.createEvent("Cannot decode sourcemap " + sourceMapUrl, ExceptionUtil.getThrowableText(e),
                                         new Attachment[]{AttachmentFactory.createAttachment(new LightVirtualFile(sourceMapData))}));
    }
    return null;
  }

  /**
   * Hook for a subclass to add filters to the console; it is called only when a process handler
   * exists, just before the console is attached to it.
   */
  protected void configureConsoleFilers(@NotNull ConsoleView console) {
  }

  /**
   * Turns VM events into script manager updates and session calls. Its suspended method holds the
   * main decision about what each VM stop means.
   */
  private final class MyDebugEventListener extends DebugEventAdapter {
    @Override
    public void errorOccurred(@NotNull String errorMessage) {
      getSession().reportError(errorMessage);
    }

    @Override
    public void scriptsCleared() {
      scriptManager.clear();
    }

    @Override
    public void scriptLoaded(@NotNull Script script, @Nullable String sourceMapData) {
      // Inline map data is decoded before the script is added, so the manager registers the script
      // with its map. An undecodable map is ignored and the script is added without it.
      if (sourceMapData != null) {
        SourceMap sourceMap = decodeSourceMap(null, sourceMapData, script);
        if (sourceMap != null) {
          script.setSourceMap(sourceMap);
        }
      }

      scriptManager.addScript(script);
      if (script.getSourceMap() != null) {
        // Breakpoints are mapped again only for scripts that carry a map; this requires
        // breakpoints to be initialised already.
        sourceMapUpdated();
      }
    }

    @Override
    public void scriptCollected(Script script) {
      scriptManager.removeScript(script);
    }

    @Override
    public void suspended(@NotNull SuspendContext context) {
      Script script = context.getScript();
      // A stop with no script is always shown as a plain position, before any hooks, stepping or
      // breakpoint handling.
      if (script == null) {
        setOverlay();
        getSession().positionReached(new ChromeSuspendContext(debuggerViewSupport, context, null));
        return;
      }

      SyntheticSuspendBreakpointInfo suspendBreakpointInfo;
      // Exception stops skip the synthetic-suspend hook and the smart step-into check, so a
      // pending step-into target does not hide an exception.
      if (context.getState() == SuspendState.EXCEPTION) {
        suspendBreakpointInfo = null;
      }
      else {
        suspendBreakpointInfo = getSyntheticSuspend(context, script);
        if (suspendBreakpointInfo != null && suspendBreakpointInfo.isSkipped()) {
          return;
        }
        else if (!processStepIntoFunction(context, script)) {
          return;
        }
      }

      // Read once into a local variable, so all later checks in this call use the same step even
      // if the field changes meanwhile.
      StepAction lastStep = V8DebugProcess.this.lastStep;
      // A stop inside a native script during any step resumes at once instead of showing native
      // code.
      if (script.getType() == Script.Type.NATIVE && lastStep != null) {
        // native scripts are not stepped into
        resume();
        return;
      }

      XLineBreakpoint<?> breakpoint;
      if (suspendBreakpointInfo != null) {
        breakpoint = suspendBreakpointInfo.getBreakpoint();
      }
      else if (context.getState() == SuspendState.EXCEPTION) {
        // Exceptions thrown in library code are ignored, with the VM resumed, when "do not step
        // into library code" is on.
        if (!checkLibraryStepCondition(script)) {
          resume();
          return;
        }

        // The matching exception breakpoint is found asynchronously. If none is found, the VM
        // resumes; if one is found, it is processed like a hit. A rejected lookup is reported to
        // the session.
        exceptionBreakpointHandler.findBreakpoint(context.getExceptionData()).doWhenDone(new ContextDependentAsyncResultConsumer<XBreakpoint<?>>(context) {
          @Override
          public void consume(@Nullable XBreakpoint<?> breakpoint, @NotNull Vm vm) {
            if (breakpoint == null) {
              resume();
            }
            else {
              processBreakpoint(context, breakpoint, script);
            }
          }
        }).doWhenRejected(new RejectErrorReporter(getSession()));
        return;
      }
      else {
        // No synthetic info was given, so the VM's own breakpoint hits are checked. SKIP means the
        // VM was already resumed or a re-registration is underway.
        suspendBreakpointInfo = findSuspendBreakpointInfo(context, script);
        if (suspendBreakpointInfo != null && suspendBreakpointInfo.isSkipped()) {
          return;
        }
        breakpoint = suspendBreakpointInfo == null ? null : suspendBreakpointInfo.getBreakpoint();
      }

      if (lastStep != null) {
        // Unless the step is forced, stopping in a script that is excluded by stepping filters or
        // library settings repeats the same step instead of stopping there.
        if (!isForceStep && !isSteppingAllowed(script)) {
          continueVm(lastStep);
          return;
        }

        if (lastStep == StepAction.IN || lastStep == StepAction.OVER) {
          // Step in or over that lands on the same source line as the previous stop is repeated,
          // so one visible step never stops twice on a line. On a new line, the remembered frame
          // and the force flag are reset.
          if (sameSourceLine(lastCallFrame, context.getTopFrame())) {
            lastCallFrame = context.getTopFrame();
            continueVm(lastStep);
            return;
          }

          lastCallFrame = null;
          isForceStep = false;
        }
      }

      if (breakpoint != null) {
        // The breakpoint that caused this stop is shown as verified before it is processed.
        getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_verified_breakpoint, null);
        processBreakpoint(context, breakpoint, script);
      }
      else {
        suspendedWithoutBreakpoint(context, script);
      }
    }

    private boolean sameSourceLine(@Nullable CallFrame location1, @Nullable CallFrame location2) {
      if (location1 == null || location2 == null) {
        return false;
      }

      ScriptManager scriptManager = getVm().getScriptManager();
      Script script1 = scriptManager.getScript(location1);
      Script script2 = scriptManager.getScript(location2);
      if (script1 == null || script2 == null) {
        return false;
      }

      if (script1 != script2) {
        VirtualFile file1 = findFile(script1);
        VirtualFile file2 = findFile(script2);
        if (file1 == null || file2 == null || (!file1.equals(file2) && !Comparing.equal(file1.getCanonicalFile(), file2.getCanonicalFile()))) {
          return false;
        }
      }

      int line1 = location1.getLine();
      int line2 = location2.getLine();
      SourceMap sourceMap = script1.getSourceMap();
      if (script1.getSourceMap() == null) {
        return line1 == line2;
      }
      else {
        return sourceMap.getSourceLineByRawLocation(line1, location1.getColumn()) == sourceMap.getSourceLineByRawLocation(line2, location2.getColumn());
      }
    }

    /**
     * Returns null when nothing was hit, or when only run-to-cursor breakpoints were hit, so the
     * stop is handled as a plain suspend. For each VM breakpoint, the first IDE line breakpoint
     * whose file matches the script is taken. A later VM breakpoint with its own match replaces an
     * earlier one.
     */
    @Nullable
    private SyntheticSuspendBreakpointInfo findSuspendBreakpointInfo(@NotNull SuspendContext context, @NotNull Script script) {
      List<Breakpoint> vmBreakpoints = context.getBreakpointsHit();
      if (vmBreakpoints.isEmpty() || lineBreakpointManager.isRunToCursorBreakpoints(vmBreakpoints)) {
        return null;
      }

      XLineBreakpoint<?> breakpoint = null;
      for (Breakpoint vmBreakpoint : vmBreakpoints) {
        Iterable<XLineBreakpoint<?>> lineBreakpoints = lineBreakpointManager.findBreakpoints(vmBreakpoint);
        for (final XLineBreakpoint<?> lineBreakpoint : lineBreakpoints) {
          if (isActualBreakFile(lineBreakpoint, script)) {
            breakpoint = lineBreakpoint;
            // When the VM reports that the breakpoint's actual line is not correct (a boolean
            // system property, true by default, turns this on), the breakpoint is unregistered and
            // registered again, and the VM then resumes. SKIP hides this stop from the user.
            if (SystemProperties.getBooleanProperty("js.debugger.2825", true) && !vmBreakpoint.isActualLineCorrect()) {
              lineBreakpointManager.unregisterBreakpoint(lineBreakpoint, false).doWhenDone(new Runnable() {
                @Override
                public void run() {
                  try {
                    lineBreakpointManager.registerBreakpoint(lineBreakpoint, false);
                  }
                  finally {
                    resume();
                  }
                }
              }).doWhenRejected(new Runnable() {
                @Override
                public void run() {
                  resume();
                }
              });
              return SyntheticSuspendBreakpointInfo.SKIP;
            }
            break;
          }
        }
      }

      // During a step over, hits that match no IDE breakpoint return null, so stepping continues
      // normally. Otherwise an unmatched hit resumes the VM and returns SKIP.
      return breakpoint == null && V8DebugProcess.this.lastStep == StepAction.OVER ? null : getInfoOrResume(breakpoint);
    }

    private boolean isSteppingAllowed(@NotNull Script script) {
      Url url = script.getUrl();
      // Scripts with the "vm" URL scheme bypass the stepping filters and are checked only against
      // the library setting.
      if (!"vm".equals(url.getScheme())) {
        List<FileNameMatcher> steppingFilters = JavaScriptDebuggerSettings.getInstance().getComputedSteppingFilters();
        if (!steppingFilters.isEmpty()) {
          // Filters are matched against the decoded URL with its parameters removed. Any matching
          // filter forbids stepping into the script.
          String urlAsString = url.trimParameters().toDecodedForm();
          for (FileNameMatcher fileNameMatcher : steppingFilters) {
            if (fileNameMatcher.accept(urlAsString)) {
              return false;
            }
          }
        }
      }

      return checkLibraryStepCondition(script);
    }

    private boolean checkLibraryStepCondition(@NotNull Script script) {
      // True when the library-code setting is off, or when the script is not library code.
      return !JavaScriptDebuggerSettings.getInstance().isDoNotStepIntoLibraryCode() || !isLibraryFile(script);
    }

    @Override
    public void disconnected() {
      // An unexpected disconnect closes the connection with the DISCONNECTED status and that
      // message.
      connection.close("Process disconnected unexpectedly", ConnectionStatus.DISCONNECTED);
    }

    @Override
    public void resumed() {
      // A resume by the VM is reflected in the session.
      getSession().resume();
    }
  }

  @Override
  @NotNull
  public ExecutionConsole createConsole() {
    //noinspection ConstantConditions
    ExecutionConsole consoleResult = executionResult == null ? null : executionResult.getExecutionConsole();
    if (consoleResult == null) {
      consoleResult = createLanguageConsoleView();
    }

    return consoleResult;
  }

  /**
   * Builds the JavaScript REPL console. Commands run only while checkCanPerformCommands allows it,
   * and stdin input state is kept only when a process handler exists. With a handler, filters are
   * added and the console is attached to the process output.
   */
  private ConsoleView createLanguageConsoleView() {
    final ProcessHandler processHandler = doGetProcessHandler();
    final JavaScriptDebuggerConsoleExecuteActionHandler consoleExecuteActionHandler = new JavaScriptDebuggerConsoleExecuteActionHandler(this);
    ConsoleView console = new LanguageConsoleBuilder()
      .executionEnabled(new Condition<LanguageConsoleImpl>() {
        @Override
        public boolean value(LanguageConsoleImpl console) {
          return checkCanPerformCommands();
        }
      })
      .initActions(consoleExecuteActionHandler, "js-debugger-repl")
      .gutterContentProvider(getGutterContentProvider())
      .psiFileFactory(new PairFunction<VirtualFile, Project, PsiFile>() {
        @NotNull
        @Override
        public PsiFile fun(@NotNull VirtualFile file, @NotNull Project project) {
          return new JavaScriptConsolePsiFile(project, file, consoleExecuteActionHandler);
        }
      })
      .processInputStateKey(processHandler == null ? null : "js.debugger.console.stdin")
      .build(getSession().getProject(), JavaScriptFileType.INSTANCE.getLanguage());
    if (processHandler != null) {
      configureConsoleFilers(console);
      console.attachToProcess(processHandler);
    }
    return console;
  }

  @Nullable
  protected GutterContentProvider getGutterContentProvider() {
    return consolePrinter;
  }

  @SuppressWarnings("deprecation")
  @Nullable
  public SourceInfo getSourceInfo(@Nullable String scriptId, @NotNull String scriptUrl, @Nullable String functionName, int line, int column) {
    // A lookup by script ID is tried only for WipScriptManager and a non-empty ID. If that finds
    // nothing, the lookup falls back to the script URL. Returns null when neither finds a script.
    ScriptManager scriptManager = getVm().getScriptManager();
    Script script = null;
    if (!StringUtil.isEmpty(scriptId) && scriptManager instanceof WipScriptManager) {
      script = ((WipScriptManager)scriptManager).findScript(scriptId);
    }
    if (script == null) {
      script = scriptManager.findScriptByUrl(scriptUrl);
    }
    return script == null ? null : getSourceInfo(functionName, script, line, column);
  }

  @Nullable
  @Override
  public XDebuggerEvaluator getEvaluator() {
    final XDebuggerEvaluator evaluator = super.getEvaluator();
    // With no frame-bound evaluator, for example while the VM is running, the shared global
    // evaluator is used if commands can be performed. Otherwise the base result, possibly null, is
    // returned.
    return evaluator == null && checkCanPerformCommands() ? getGlobalEvaluator() : evaluator;
  }

  public GlobalEvaluator getGlobalEvaluator() {
    // Created on first use and then reused, so its stored values remain until consoleCleared is
    // called.
    if (globalEvaluator == null) {
      globalEvaluator = new GlobalEvaluator(debuggerViewSupport);
    }
    return globalEvaluator;
  }

  @Override
  public void consoleCleared() {
    super.consoleCleared();
    // Reads the field without creating an evaluator, so clearing the console before any evaluation
    // does not create one.
    GlobalEvaluator evaluator = globalEvaluator;
    if (evaluator != null) {
      evaluator.values.clear();
    }
  }
}
