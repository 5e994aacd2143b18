/*
 * Links IDE line breakpoints to breakpoints in a V8 debug VM and keeps each side's display up to
 * date. Two maps, one in each direction, and a set of run-to-cursor breakpoints are all guarded by
 * one lock. Remote calls and session updates run outside that lock. Where possible, VM targets are
 * regular expressions over script URLs or file paths. These are built so that letter case,
 * percent-encoding, query suffixes and symlinks still match. A listener added in the constructor
 * turns VM resolve and error events into verified or invalid icons on the matching IDE
 * breakpoints.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.io.FileSystemUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.PathUtilRt;
import com.intellij.util.SmartList;
import com.intellij.util.Url;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.javascript.debugger.LineBreakpointManager;
import com.jetbrains.javascript.debugger.Location;
import com.jetbrains.javascript.debugger.SourceMapHelper;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.BreakpointManager;
import org.jetbrains.debugger.BreakpointTarget;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptRegExpSupport;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.Vm;
import org.jetbrains.io.CharPercentEscaper;

public class LineBreakpointManagerImpl implements LineBreakpointManager {
  private static final Logger LOG = Logger.getInstance(LineBreakpointManagerImpl.class);

  /**
   * Optional tail that starts at ';', '?' or '#' and runs to the end, so a script URL with a query
   * or fragment still matches.
   */
  private static final String PATTERN_PARAMETERS_POSTFIX = "([;?#].*)?$";
  /**
   * Character class matching either '/' or '\'; the Java literal's four backslashes become the
   * regex class [/\\].
   */
  private static final String ESCAPED_SLASH = "[/\\\\]";

  /**
   * Each IDE breakpoint has at most one VM breakpoint here, while the reverse multimap below lets
   * several IDE breakpoints share one VM breakpoint; both must be changed together under lock.
   */
  private final Map<XLineBreakpoint<?>, Breakpoint> ideToVmBreakpoint = new THashMap<XLineBreakpoint<?>, Breakpoint>();
  private final MultiMap<Breakpoint, XLineBreakpoint<?>> vmToIdeBreakpoint = MultiMap.createSmartList();
  /**
   * Temporary breakpoints from runToLocation; they are kept out of both maps, so resolve and error
   * events find no IDE breakpoint for them.
   */
  private final Set<Breakpoint> runToLocationBreakpoints = new THashSet<Breakpoint>();

  private final V8DebugProcess<?> debugProcess;
  private final Object lock = new Object();

  /**
   * Volatile because the listener and isAnyFirstLineBreakpoint read it without taking the lock.
   */
  private volatile Breakpoint anyFirstLineBreakpoint;

  LineBreakpointManagerImpl(@NotNull final V8DebugProcess debugProcess) {
    this.debugProcess = debugProcess;
    debugProcess.getVm().getBreakpointManager().addBreakpointListener(new BreakpointManager.BreakpointListener() {
      @Override
      public void resolved(@NotNull Breakpoint breakpoint) {
        Collection<XLineBreakpoint<?>> breakpoints;
        synchronized (lock) {
          // The collection is fetched under the lock but iterated outside it, so session
          // presentation calls never run while the lock is held.
          breakpoints = vmToIdeBreakpoint.get(breakpoint);
        }

        for (XLineBreakpoint<?> ideBreakpoint : breakpoints) {
          debugProcess.getSession().updateBreakpointPresentation(ideBreakpoint, AllIcons.Debugger.Db_verified_breakpoint, null);
        }
      }

      @Override
      public void errorOccurred(@NotNull Breakpoint breakpoint, @Nullable String errorMessage) {
        // The first-line breakpoint has no IDE counterpart, so its errors are ignored rather than
        // shown.
        if (breakpoint == anyFirstLineBreakpoint) {
          return;
        }

        boolean isRunToCursorBreakpoint;
        synchronized (lock) {
          // Removing it here also means clearRunToLocationBreakpoints will not try to remove this
          // failed breakpoint later.
          isRunToCursorBreakpoint = runToLocationBreakpoints.remove(breakpoint);
        }
        if (isRunToCursorBreakpoint) {
          debugProcess.getSession().reportError("Cannot run to cursor: " + errorMessage);
          return;
        }

        Collection<XLineBreakpoint<?>> breakpoints;
        synchronized (lock) {
          breakpoints = vmToIdeBreakpoint.get(breakpoint);
        }
        for (XLineBreakpoint<?> ideBreakpoint : breakpoints) {
          debugProcess.getSession().updateBreakpointPresentation(ideBreakpoint, AllIcons.Debugger.Db_invalid_breakpoint, errorMessage);
        }
      }
    });
  }

  public boolean isAnyFirstLineBreakpoint(Breakpoint breakpoint) {
    return anyFirstLineBreakpoint == breakpoint;
  }

  /**
   * Three cases: no VM breakpoint yet, so the debug process is asked to set one; an existing
   * disabled one, which is re-enabled and flushed; or an existing enabled one, which is left
   * alone.
   */
  public void registerBreakpoint(@NotNull final XLineBreakpoint<?> breakpoint, boolean onlySourceMappedBreakpoints) {
    final Breakpoint target;
    synchronized (lock) {
      target = ideToVmBreakpoint.get(breakpoint);
    }
    if (target == null) {
      debugProcess.setBreakpointRequested(breakpoint, onlySourceMappedBreakpoints);
    }
    else if (!target.isEnabled()) {
      // If the VM rejects the re-enable, the IDE breakpoint is marked invalid and shows the VM's
      // error text.
      target.enabled(true).flush().doWhenRejected(new Consumer<String>() {
        @Override
        public void consume(String error) {
          debugProcess.getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, error);
        }
      });
    }
  }

  public void updateAllBreakpoints() {
    XLineBreakpoint<XBreakpointProperties>[] array;
    synchronized (lock) {
      Set<XLineBreakpoint<?>> breakpoints = ideToVmBreakpoint.keySet();
      // Snapshot the keys first, because the loop below removes and re-adds entries in the same
      // map.
      array = breakpoints.toArray(new XLineBreakpoint[breakpoints.size()]);
    }

    for (XLineBreakpoint<XBreakpointProperties> breakpoint : array) {
      // A non-temporary unregister drops the mapping, so the following register always takes the
      // setBreakpointRequested path and builds a fresh VM breakpoint.
      unregisterBreakpoint(breakpoint, false);
      registerBreakpoint(breakpoint, false);
    }
  }

  @Override
  public ActionCallback removeAllBreakpoints() {
    // Local bookkeeping is cleared before the VM request, so later events for the removed
    // breakpoints find no IDE breakpoints.
    synchronized (lock) {
      ideToVmBreakpoint.clear();
      vmToIdeBreakpoint.clear();
      runToLocationBreakpoints.clear();
    }
    return debugProcess.getVm().getBreakpointManager().removeAll();
  }

  public void setBreakpoint(@NotNull XLineBreakpoint<?> breakpoint, @NotNull Location location) {
    Breakpoint vmBreakpoint = doSetBreakpoint(breakpoint, location);
    synchronized (lock) {
      // putValue adds to any IDE breakpoints already mapped to the same VM breakpoint instead of
      // replacing them.
      ideToVmBreakpoint.put(breakpoint, vmBreakpoint);
      vmToIdeBreakpoint.putValue(vmBreakpoint, breakpoint);
    }
  }

  private Breakpoint doSetBreakpoint(@Nullable XLineBreakpoint<?> breakpoint, @NotNull Location location) {
    Vm vm = debugProcess.getVm();
    BreakpointTarget target = createTarget(vm, location);
    // A null IDE breakpoint, as used for run-to-cursor, sets no condition; the -1 and true are
    // passed to the VM as given.
    return vm.getBreakpointManager().
      setBreakpoint(target, location.getLine(), location.getColumn(), breakpoint == null ? null : breakpoint.getCondition(), -1, true);
  }

  @Override
  public void setAnyFirstLineBreakpoint(boolean localFileSystem, String condition) {
    Vm vm = debugProcess.getVm();
    ScriptRegExpSupport regExpSupport = vm.getBreakpointManager().getScriptRegExpSupport();
    LOG.assertTrue(regExpSupport != null);

    // With localFileSystem true the result is ^(?!native ).+\.(([jJ][sS])|([dD][aA][rR][tT]))$,
    // which matches "/app/main.js" or "x.DART" but rejects names that begin with "native ".
    StringBuilder regExp = new StringBuilder("^(?!");
    regExp.append("native").append(" ");
    regExp.append(").+");
    regExp.append('\\').append('.').append("(([jJ][sS])|([dD][aA][rR][tT]))");
    if (localFileSystem) {
      regExp.append('$');
    }
    else {
      regExp.append(PATTERN_PARAMETERS_POSTFIX);
    }

    anyFirstLineBreakpoint = vm.getBreakpointManager().setBreakpoint(regExpSupport.createTarget(regExp.toString()), 0, -1, condition, -1, true);
  }

  @NotNull
  private BreakpointTarget createTarget(@NotNull Vm vm, @NotNull Location location) {
    // A regex target is used only for local files or URLs with an authority, and only when the VM
    // offers regex support; otherwise the exact external URL string names the script.
    if (location.getUrl().isInLocalFileSystem() || location.getUrl().getAuthority() != null) {
      ScriptRegExpSupport regExpSupport = vm.getBreakpointManager().getScriptRegExpSupport();
      if (regExpSupport == null) {
        LOG.warn("regExpSupport is not available");
      }
      else {
        return regExpSupport.createTarget(createNameRegExp(location.getUrl()));
      }
    }

    //noinspection ConstantConditions
    return new BreakpointTarget.ScriptName(location.getUrl().toExternalForm());
  }

  private String createNameRegExp(@NotNull Url url) {
    boolean useCaseSensitiveUrl;
    // When set, the property forces the choice: empty or "true" (any case) means case-sensitive,
    // anything else means insensitive. When unset, matching is case-sensitive only if the OS file
    // system is case-sensitive and files are not limited to the local file system.
    String property = System.getProperty("js.debug.url.case.sensitive");
    if (property == null) {
      useCaseSensitiveUrl = SystemInfoRt.isFileSystemCaseSensitive && !debugProcess.filesOnlyInLocalFileSystem();
    }
    else {
      useCaseSensitiveUrl = property.isEmpty() || Boolean.valueOf(property);
    }

    if (debugProcess.filesOnlyInLocalFileSystem()) {
      return createFilePathRegExp(url, useCaseSensitiveUrl);
    }
    else {
      return createUrlRegExp(url, useCaseSensitiveUrl);
    }
  }

  @NotNull
  private static String createUrlRegExp(Url url, boolean useCaseSensitiveUrl) {
    StringBuilder builder = new StringBuilder();

    String scheme = url.getScheme();
    // Without a scheme the escaped path is anchored at the start and must match in full, apart
    // from the parameter tail.
    if (scheme == null) {
      builder.append('^');
      escapePath(false, useCaseSensitiveUrl, builder, url.getPath());
    }
    else {
      String filename = PathUtilRt.getFileName(url.getPath());
      if (filename.startsWith("index.") && !url.isInLocalFileSystem()) {
        // write not only index file, but also parent directory
        builder.append('^');
        builder.append(scheme).append("://");
        String authority = url.getAuthority();
        LOG.assertTrue(authority != null);
        escapePath(false, useCaseSensitiveUrl, builder, authority);
        builder.append('/');
        int dirLength = url.getPath().length() - filename.length();
        if (dirLength > 0) {
          builder.append('(');
          escapePath(false, useCaseSensitiveUrl, builder, url.getPath(), 1, dirLength);
          // exclude params
          builder.append('|').append("[^.;?#]+");
          builder.append(')').append('?');
        }
        builder.append('(');
        escapePath(false, useCaseSensitiveUrl, builder, filename);
        builder.append(')').append('?');
      }
      else {
        // Other URLs match by file name only: the pattern is not anchored, so any script whose URL
        // ends in "/" plus the escaped name (plus an optional parameter tail) qualifies.
        builder.append('/');
        escapePath(false, useCaseSensitiveUrl, builder, filename);
      }
    }

    builder.append(PATTERN_PARAMETERS_POSTFIX);
    return builder.toString();
  }

  private static String createFilePathRegExp(Url url, boolean useCaseSensitiveUrl) {
    StringBuilder builder = new StringBuilder();

    String path = url.getPath();
    String fileName = PathUtilRt.getFileName(path);
    String linkedTo;
    // A bare file name with no directory is anchored at both ends and must match the whole script
    // name.
    if (path.equals(fileName)) {
      builder.append('^');
      linkedTo = null;
    }
    else {
      // If the path resolves to a different target, the pattern becomes ([/\\]name|resolvedPath)$,
      // so scripts loaded through either the link or its target match. A null result or the same
      // path leaves just [/\\]name$.
      linkedTo = FileSystemUtil.resolveSymLink(path);
      if (linkedTo == null) {
        // do nothing
      }
      else if (linkedTo.equals(path)) {
        linkedTo = null;
      }
      else {
        builder.append('(');
      }
      builder.append(ESCAPED_SLASH);
    }

    // backslashAware is true, so separators in the name and in the resolved path match either
    // slash style.
    escapePath(true, useCaseSensitiveUrl, builder, fileName);
    if (linkedTo != null) {
      builder.append('|');
      escapePath(true, useCaseSensitiveUrl, builder, linkedTo);
      builder.append(')');
    }

    builder.append('$');
    return builder.toString();
  }

  // path - url encoded
  private static void escapePath(boolean backslashAware, boolean useCaseSensitiveUrl, @NotNull StringBuilder builder, @NotNull String encodedUrl) {
    escapePath(backslashAware, useCaseSensitiveUrl, builder, encodedUrl, 0);
  }

  private static void escapePath(boolean backslashAware,
                                 boolean useCaseSensitiveUrl,
                                 @NotNull StringBuilder builder,
                                 @NotNull String encodedUrl,
                                 int start) {
    escapePath(backslashAware, useCaseSensitiveUrl, builder, encodedUrl, start, encodedUrl.length());
  }

  /**
   * Converts characters from start up to end, exclusive, into regex text. Separators become [/\\]
   * when backslashAware. Regex metacharacters get a backslash, so "." becomes "\.". With
   * case-insensitive matching, a safe letter with two cases becomes a class such as [aA].
   * Characters the percent escaper calls unsafe become a group like (c|%XX), so both the raw and
   * percent-encoded forms match.
   */
  private static void escapePath(boolean backslashAware,
                                 boolean useCaseSensitiveUrl,
                                 @NotNull StringBuilder builder,
                                 @NotNull String encodedUrl,
                                 int start,
                                 int end) {
    for (int i = start; i < end; i++) {
      char c = encodedUrl.charAt(i);
      if (backslashAware && (c == '/' || c == '\\')) {
        builder.append(ESCAPED_SLASH);
      }
      else if (StringUtil.containsChar(".?*+^$[](){}|-\\", c)) {
        builder.append('\\').append(c);
      }
      else if (!useCaseSensitiveUrl && Character.isLetter(c)) {
        char upperCasedChar = Character.toUpperCase(c);
        char lowerCasedChar = Character.toLowerCase(c);
        // Letters with no separate upper and lower case cannot use a case class, so they are
        // handled like any other character.
        if (upperCasedChar == lowerCasedChar) {
          if (CharPercentEscaper.isSafe(c)) {
            builder.append(c);
          }
          else {
            builder.append('(').append(c).append('|');
            CharPercentEscaper.escape(encodedUrl.codePointAt(i), builder);
            builder.append(')');
          }
        }
        else if (CharPercentEscaper.isSafe(c)) {
          builder.append('[').append(lowerCasedChar).append(upperCasedChar).append(']');
        }
        else {
          builder.append('(').append(lowerCasedChar).append('|').append(upperCasedChar).append('|');
          CharPercentEscaper.escape(encodedUrl.codePointAt(i), builder);
          builder.append(')');
        }
      }
      else if (CharPercentEscaper.isSafe(c)) {
        builder.append(c);
      }
      else {
        builder.append('(').append(c).append('|');
        CharPercentEscaper.escape(encodedUrl.codePointAt(i), builder);
        builder.append(')');
      }
    }
  }

  @Override
  @NotNull
  public ActionCallback unregisterBreakpoint(@NotNull XLineBreakpoint<?> breakpoint, boolean temporary) {
    Breakpoint vmBreakpoint;
    synchronized (lock) {
      if (temporary) {
        vmBreakpoint = ideToVmBreakpoint.get(breakpoint);
        if (vmBreakpoint == null) {
          return ActionCallback.DONE;
        }
        else if (vmToIdeBreakpoint.get(vmBreakpoint).size() > 1) {
          return ActionCallback.DONE;
        }
      }
      else {
        vmBreakpoint = ideToVmBreakpoint.remove(breakpoint);
        if (vmBreakpoint == null) {
          return ActionCallback.DONE;
        }

        vmToIdeBreakpoint.remove(vmBreakpoint, breakpoint);
        if (vmToIdeBreakpoint.containsKey(vmBreakpoint)) {
          return ActionCallback.DONE;
        }
      }
    }

    if (temporary) {
      return vmBreakpoint.enabled(false).flush();
    }
    else {
      return debugProcess.getVm().getBreakpointManager().remove(vmBreakpoint);
    }
  }

  @Nullable
  @Override
  public XLineBreakpoint<?> findTopFirstLineBreakpoint(@NotNull SuspendContext context, final String scriptName) {
    Vm vm = debugProcess.getVm();
    if (vm == null) {
      return null;
    }

    CallFrame topFrame = context.getTopFrame();
    int breakLine = topFrame == null ? 0 : topFrame.getLine();
    for (Breakpoint breakpoint : vm.getBreakpointManager().getBreakpoints()) {
      if (!breakpoint.isEnabled() || ((breakpoint.getLine() != 0) && (breakpoint.getLine() != breakLine))) {
        continue;
      }

      //noinspection ConstantConditions
      if (breakpoint.getTarget().accept(new BooleanTargetVisitor() {
        @Override
        public Boolean visitRegExp(String regExp) {
          // Regex targets are matched with find against the given script name, so an unanchored
          // pattern may match anywhere in it.
          return match(regExp, scriptName);
        }

        @Override
        public Boolean visitScriptName(String value) {
          return scriptName.equals(value);
        }

        @Override
        public Boolean visitScript(Script script) {
          return (scriptName.equals(script.getUrl().trimParameters().toExternalForm()) ||
                  scriptName.equals(script.getUrl().trimParameters().toDecodedForm()));
        }
      })) {
        synchronized (lock) {
          // Returns the first mapped IDE breakpoint. A matching VM breakpoint with no IDE
          // breakpoint, such as the first-line one, gives null rather than moving on to later
          // candidates.
          return ContainerUtil.getFirstItem(vmToIdeBreakpoint.get(breakpoint));
        }
      }
    }
    return null;
  }

  @NotNull
  public Collection<XLineBreakpoint<?>> findBreakpoints(@NotNull final Breakpoint vmBreakpoint) {
    synchronized (lock) {
      //noinspection ConstantConditions
      return vmToIdeBreakpoint.get(vmBreakpoint);
    }
  }

  @NotNull
  public Collection<XLineBreakpoint<?>> findBreakpoints(@NotNull List<Breakpoint> breakpointsHit) {
    // Hit breakpoints are checked in order, and the first one with any IDE breakpoints decides the
    // result; if none has any, an empty list is returned.
    if (!breakpointsHit.isEmpty()) {
      for (Breakpoint breakpoint : breakpointsHit) {
        Collection<XLineBreakpoint<?>> list;
        synchronized (lock) {
          list = vmToIdeBreakpoint.get(breakpoint);
        }
        if (!list.isEmpty()) {
          //noinspection ConstantConditions
          return list;
        }
      }
    }
    //noinspection ConstantConditions
    return Collections.emptyList();
  }

  @Override
  public void runToLocation(@NotNull XSourcePosition position) {
    List<Url> urls = debugProcess.getFinder().getRemoteUrls(position.getFile());
    // Source maps may turn the position into several generated locations, and a breakpoint is set
    // at each.
    List<Location> locations = SourceMapHelper.getRawLocations(debugProcess, urls, position);
    List<Breakpoint> addedBreakpoints = new SmartList<Breakpoint>();
    if (locations.isEmpty()) {
      // With no mapped location, the first remote URL at the same line is used instead, which
      // assumes getRemoteUrls returned at least one URL.
      addedBreakpoints.add(doSetBreakpoint(null, new Location(urls.get(0), position.getLine())));
    }
    else {
      for (Location location : locations) {
        addedBreakpoints.add(doSetBreakpoint(null, location));
      }
    }

    synchronized (lock) {
      // They are recorded before resuming so that hits and errors arriving after the resume can be
      // recognized.
      runToLocationBreakpoints.addAll(addedBreakpoints);
    }
    debugProcess.resume();
  }

  @Override
  public void clearRunToLocationBreakpoints() {
    Breakpoint[] breakpoints;
    synchronized (lock) {
      if (runToLocationBreakpoints.isEmpty()) {
        return;
      }

      // Copied and cleared under the lock, then removed from the VM outside it, so VM calls never
      // run while the lock is held.
      breakpoints = runToLocationBreakpoints.toArray(new Breakpoint[runToLocationBreakpoints.size()]);
      runToLocationBreakpoints.clear();
    }

    BreakpointManager breakpointManager = debugProcess.getVm().getBreakpointManager();
    for (Breakpoint breakpoint : breakpoints) {
      breakpointManager.remove(breakpoint);
    }
  }

  @Override
  public boolean isRunToCursorBreakpoints(@NotNull List<Breakpoint> breakpoints) {
    synchronized (lock) {
      // containsAll returns true for an empty list, so an empty hit list counts as run-to-cursor.
      return runToLocationBreakpoints.containsAll(breakpoints);
    }
  }

  /**
   * Compares a breakpoint target against the script field: function targets compare with its
   * function name, script-name targets with its URL's decoded or external form after trimming
   * parameters, and regex targets with its decoded URL.
   */
  private static class BooleanTargetVisitor implements Breakpoint.TargetExtendedVisitor<Boolean> {
    Script script;

    @Override
    public Boolean visitFunction(String expression) {
      String scriptFunctionName = script == null ? null : script.getFunctionName();
      return scriptFunctionName != null && scriptFunctionName.equals(expression);
    }

    @Override
    public Boolean visitScriptName(String scriptName) {
      Url url = script.getUrl().trimParameters();
      return scriptName.equals(url.toDecodedForm()) || scriptName.equals(url.toExternalForm());
    }

    @Override
    public Boolean visitScript(Script script) {
      return script.equals(this.script);
    }

    @Override
    public Boolean visitUnknown(BreakpointTarget target) {
      return false;
    }

    @Override
    public Boolean visitRegExp(String regExp) {
      return match(regExp, script.getUrl().trimParameters().toDecodedForm());
    }

    /**
     * Compiles the pattern on every call and uses find, not a full match. A malformed pattern is
     * logged and treated as no match instead of throwing.
     */
    protected static Boolean match(@NotNull String regExp, @NotNull String input) {
      try {
        return Pattern.compile(regExp).matcher(input).find();
      }
      catch (PatternSyntaxException e) {
        LOG.error(e);
        return false;
      }
    }
  }
}
