// Stand-in for the IDE itself, the plug-in's start. It reads META-INF/plugin.xml, creates what it
// registers and takes typed commands on standard input, one a line (see README), printing what the
// IDE would show: positions reached, frames, variables, breakpoint states, errors, the debugger
// console, notifications, balloons and the links it would open. With -Dchromium.port=<port> (a
// Chromium's --remote-debugging-port), the Chrome extension stand-in connects to that browser.
package com.intellij.idea;

import com.intellij.chromeConnector.debugger.ChromeDebugProcess;
import com.intellij.chromeConnector.extension.ExtBackedChromeConnection;
import com.intellij.execution.ExecutionException;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType;
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties;
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType;
import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.*;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointImpl;
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl;
import com.jetbrains.browserConnection.BrowserConnectionManager;
import com.jetbrains.browserConnection.BrowserConnector;
import com.jetbrains.browserConnection.ChromeExtension;
import com.jetbrains.browserConnection.IdeService;
import com.jetbrains.javascript.debugger.DebuggableFileFinderImpl;
import com.jetbrains.javascript.debugger.execution.JavaScriptProgramRunner;
import org.jetbrains.ide.BuiltInServerManager;
import org.jetbrains.ide.HttpRequestHandler;
import org.jetbrains.io.LocalFileFinder;
import org.jetbrains.io.jsonRpc.JsonServiceInvocator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.*;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The command loop keeps state between lines: breakpoints by key, the frames last listed by
 * "frames" (indexed by "vars N"), and the process of the last run, which the first "stop" ends.
 */
public class Main {
  public final ProjectImpl project = new ProjectImpl("project");
  /**
   * Keyed by each type's id in plugin.xml order; "run"/"debug" look the type up by their second
   * word.
   */
  private final Map<String, ConfigurationTypeBase> configurationTypes = new LinkedHashMap<String, ConfigurationTypeBase>();
  /**
   * Key is the file or URL as typed plus ':' plus the line, e.g. "app.js:12", or "exception" for
   * the single exception breakpoint; "./app.js:12" would be a separate key.
   */
  private final Map<String, XBreakpoint<?>> breakpoints = new HashMap<String, XBreakpoint<?>>();
  /**
   * Cleared whenever a new run, page or inspection starts, so "vars N" never reaches a frame of an
   * earlier session; an index past the list throws and is printed as an error.
   */
  private final List<XStackFrame> frames = new ArrayList<XStackFrame>();
  /**
   * Only the "stop" command reads it, and it is cleared there so a second "stop" goes to the
   * session.
   */
  private ProcessHandler process;
  /**
   * Null without -Dchromium.port; "inspect" then prints an error instead of connecting.
   */
  private final ChromeExtension extension;

  public static void main(String[] args) throws Exception {
    Main ide = new Main();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    // The loop ends at end of input or when execute returns false for "quit". An empty line splits
    // into [""] and falls through to "Error: no debug session" or "unknown command".
    while ((line = in.readLine()) != null && ide.execute(line.trim())) {
    }
    // Ends the JVM even if threads started by the registered components are still running.
    System.exit(0);
  }

  public Main() throws Exception {
    // Only the first <extensions> element of plugin.xml is read; its child elements are handled in
    // document order.
    Element extensions = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(Main.class.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName("extensions").item(0);
    NodeList list = extensions.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      // Text and comment nodes between the elements are skipped.
      if (!(list.item(i) instanceof Element)) {
        continue;
      }
      Element element = (Element)list.item(i);
      String name = element.getAttribute("implementation");
      // The class comes from "implementation", or from "serviceImplementation" when that attribute
      // is empty, as for applicationService entries.
      Class<?> implementation = Class.forName(name.isEmpty() ? element.getAttribute("serviceImplementation") : name);
      // A service is registered with its own class as key, so the jsonRpcService branch, which
      // asks ServiceManager for the same class, works only if that service's applicationService
      // entry came earlier.
      if (element.getTagName().equals("applicationService")) {
        //noinspection unchecked
        ServiceManager.register((Class<Object>)implementation, implementation);
      }
      else if (element.getTagName().equals("configurationType")) {
        // Types, connectors and handlers are built through their no-argument constructors, private
        // ones included.
        ConfigurationTypeBase type = (ConfigurationTypeBase)create(implementation);
        configurationTypes.put(type.getId(), type);
      }
      else if (element.getTagName().equals("browserConnector")) {
        BrowserConnectionManager.getInstance().addConnector((BrowserConnector)create(implementation));
      }
      else if (element.getTagName().equals("jsonRpcService")) {
        BrowserConnectionManager.getInstance().getRpcServer().registerService(element.getAttribute("name"), (JsonServiceInvocator)ServiceManager.getService(implementation));
      }
      else if (element.getTagName().equals("httpRequestHandler")) {
        BuiltInServerManager.getInstance().addHandler((HttpRequestHandler)create(implementation));
      }
    }
    IdeService.setOpenProject(project);
    System.out.println("Built-in server: port " + BuiltInServerManager.getInstance().getPort());
    // Integer.getInteger gives null when the property is missing or not a number, which leaves the
    // extension null.
    Integer port = Integer.getInteger("chromium.port");
    // The extension version defaults to "0.5" unless -Dextension.version is set.
    extension = port == null ? null : new ChromeExtension(port, System.getProperty("extension.version", "0.5"));
  }

  private static Object create(Class<?> aClass) throws Exception {
    // Throws NoSuchMethodException when the class has no no-argument constructor, which aborts
    // startup.
    Constructor<?> constructor = aClass.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  /**
   * Runs one command; false for quit.
   */
  public boolean execute(String line) {
    // E.g. "break app.js 12 x  >  1" splits into break, app.js, 12, x, >, 1. A missing word throws
    // ArrayIndexOutOfBoundsException, which the catch below prints.
    String[] args = line.split("\\s+");
    try {
      String command = args[0];
      // Read before dispatch, so it may be null; the commands after the "session == null" branch
      // all rely on it.
      XDebugSessionImpl session = (XDebugSessionImpl)XDebuggerManager.getInstance(project).getCurrentSession();
      if (command.equals("debug") || command.equals("run")) {
        run(args, command.equals("debug") ? Executor.DEBUG : Executor.RUN);
      }
      else if (command.equals("break") || command.equals("unbreak")) {
        String key = args[1] + ':' + args[2];
        // Any breakpoint at the key is removed first, so "unbreak" deletes it and "break" replaces
        // it, e.g. to change the condition.
        XBreakpoint<?> breakpoint = breakpoints.remove(key);
        if (breakpoint != null) {
          XDebuggerManager.getInstance(project).removeBreakpoint(breakpoint);
        }
        if (command.equals("break")) {
          // The condition is cut from the raw line, so its spacing survives: in "break app.js 12 x
          // >  1", "12" ends at index 15 and "x" found from there sits at 16, giving "x  >  1".
          String condition = args.length > 3 ? line.substring(line.indexOf(args[3], line.indexOf(args[2]) + args[2].length())) : null;
          breakpoint = new XLineBreakpointImpl<Object>(JavaScriptBreakpointType.class, null, position(args[1], args[2]), condition);
          breakpoints.put(key, breakpoint);
          XDebuggerManager.getInstance(project).addBreakpoint(breakpoint);
        }
      }
      else if (command.startsWith("exception-")) {
        // At most one exception breakpoint exists; each exception- command drops the current one
        // first.
        XBreakpoint<?> breakpoint = breakpoints.remove("exception");
        if (breakpoint != null) {
          XDebuggerManager.getInstance(project).removeBreakpoint(breakpoint);
        }
        if (command.equals("exception-break")) {
          // Only the word "uncaught" makes it stop on uncaught exceptions alone; the optional
          // third word is passed as the second properties argument.
          breakpoint = new XBreakpointImpl<JavaScriptExceptionBreakpointProperties>(JavaScriptExceptionBreakpointType.class,
            new JavaScriptExceptionBreakpointProperties(args[1].equals("uncaught"), args.length > 2 ? args[2] : null));
          breakpoints.put("exception", breakpoint);
          XDebuggerManager.getInstance(project).addBreakpoint(breakpoint);
        }
      }
      else if (command.equals("inspect")) {
        if (extension == null) {
          System.out.println("Error: no browser (-Dchromium.port)");
        }
        else {
          frames.clear();
          extension.inspect(args[1]);
        }
      }
      else if (command.equals("open")) {
        // The argument must already be URL-encoded.
        open(Urls.newFromEncoded(args[1]));
      }
      else if (command.equals("quit")) {
        return false;
      }
      else if (command.equals("stop") && process != null) {
        // the Stop button: ends the run's process, then its debug session
        process.destroyProcess();
        // Once it is cleared, a further "stop" skips this branch and stops the session in the
        // later "stop" branch.
        process = null;
        if (session != null) {
          session.stop();
        }
      }
      else if (session == null) {
        System.out.println("Error: no debug session");
      }
      else if (command.equals("resume")) {
        session.resume();
      }
      else if (command.equals("pause")) {
        session.pause();
      }
      else if (command.equals("step")) {
        // Any word other than "over" or "into", e.g. "step out", steps out.
        if (args[1].equals("over")) {
          session.stepOver();
        }
        else if (args[1].equals("into")) {
          session.stepInto();
        }
        else {
          session.stepOut();
        }
      }
      else if (command.equals("run-to")) {
        session.runToPosition(position(args[1], args[2]));
      }
      else if (command.equals("frames")) {
        printFrames(session);
      }
      else if (command.equals("vars")) {
        // "vars 1" shows frame #1 as last printed by "frames"; with no index the session's current
        // frame is used.
        printChildren(args.length > 1 ? frames.get(Integer.parseInt(args[1])) : session.getCurrentStackFrame(), "");
      }
      else if (command.equals("eval")) {
        // Everything after the command word, inner spaces kept, is the expression.
        evaluate(session, line.substring(command.length()).trim());
      }
      else if (command.equals("console")) {
        LanguageConsoleImpl console = (LanguageConsoleImpl)session.getConsoleView();
        String text = line.substring(command.length()).trim();
        if (text.endsWith(".")) {
          // what completion shows once the dot is typed
          StringBuilder names = new StringBuilder("Completion:");
          // The typed text is not put into the file; the variants are those of the console's file
          // as it stands.
          for (LookupItem<?> item : ((JSExpressionCodeFragmentImpl)console.getFile()).getVariants()) {
            names.append(' ').append(item.getLookupString());
          }
          System.out.println(names);
        }
        else {
          // Returns false when the console takes no input now; that result is not reported.
          console.execute(text);
        }
      }
      else if (command.equals("reload")) {
        reload(session);
      }
      else if (command.equals("stop")) {
        session.stop();
      }
      else {
        System.out.println("Error: unknown command " + command);
      }
    }
    catch (Exception e) {
      System.out.println("Error: " + e);
    }
    return true;
  }

  private void run(String[] args, Executor executor) throws Exception {
    // An unknown type id gives null here, and the next line's NullPointerException is printed as
    // an error.
    ConfigurationTypeBase type = configurationTypes.get(args[1]);
    RunConfiguration configuration = type.getConfigurationFactories().get(0).createTemplateConfiguration(project);
    for (int i = 2; i < args.length; i++) {
      // Each further word is name=value, e.g. "port=9229" gives setPort(9229). A word without '='
      // makes indexOf give -1 and substring throw.
      String name = args[i].substring(0, args[i].indexOf('='));
      String value = args[i].substring(name.length() + 1);
      for (Method method : configuration.getClass().getMethods()) {
        // Setter names match ignoring case, and every one-argument overload that matches is
        // invoked.
        if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length == 1) {
          Class<?> parameter = method.getParameterTypes()[0];
          // int and boolean parameters get parsed values (Boolean.valueOf turns anything but
          // "true" into false); any other parameter gets the string.
          method.invoke(configuration, parameter == int.class ? Integer.valueOf(value) : parameter == boolean.class ? Boolean.valueOf(value) : value);
        }
      }
    }
    frames.clear();
    // Kept so that "stop" can end this process before the session.
    process = JavaScriptProgramRunner.run(configuration, executor).getProcessHandler();
  }

  /**
   * A session over ExtBackedChromeConnection.open, as a JavaScript debug run of url in Chrome.
   */
  private void open(final Url url) throws ExecutionException {
    frames.clear();
    // The session is named after the URL.
    XDebuggerManager.getInstance(project).startSessionAndShowTab(url.toExternalForm(), null, null, false, new XDebugProcessStarter() {
      @Override
      public XDebugProcess start(XDebugSession session) {
        ExtBackedChromeConnection connection = new ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME));
        ChromeDebugProcess process = new ChromeDebugProcess(session, new DebuggableFileFinderImpl(project, url), connection, null);
        connection.open(url, project, true);
        return process;
      }
    });
  }

  private static XSourcePosition position(String fileOrUrl, String line) {
    // A "://" marks a URL, opened as an HttpVirtualFile; anything else is a local path made
    // absolute against the working directory.
    VirtualFile file = fileOrUrl.contains("://") ? new HttpVirtualFile(fileOrUrl) : LocalFileFinder.findFile(new File(fileOrUrl).getAbsolutePath());
    if (file == null) {
      throw new IllegalArgumentException("No file " + fileOrUrl);
    }
    // Lines are typed 1-based and stored 0-based, so "12" becomes 11.
    return new XSourcePositionImpl(file, Integer.parseInt(line) - 1);
  }

  private void printFrames(XDebugSession session) throws InterruptedException {
    // No suspend context or no active stack means the program is running, not paused.
    XSuspendContext context = session.getSuspendContext();
    XExecutionStack stack = context == null ? null : context.getActiveExecutionStack();
    if (stack == null) {
      System.out.println("Error: not paused");
      return;
    }
    // Frames can arrive in several batches; the latch opens on the last batch or on an error.
    final CountDownLatch latch = new CountDownLatch(1);
    frames.clear();
    stack.computeStackFrames(0, new XExecutionStack.XStackFrameContainer() {
      @Override
      public void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last) {
        frames.addAll(stackFrames);
        if (last) {
          latch.countDown();
        }
      }

      @Override
      public void errorOccurred(String errorMessage) {
        System.out.println("Error: " + errorMessage);
        latch.countDown();
      }
    });
    // The wait is capped at 10 seconds and its result ignored, so on a timeout only the frames
    // received so far are printed.
    latch.await(10, TimeUnit.SECONDS);
    for (int i = 0; i < frames.size(); i++) {
      XSourcePosition position = frames.get(i).getSourcePosition();
      // Prints e.g. "#0 name path:12", turning the 0-based line back into a 1-based one.
      System.out.println("#" + i + " " + frames.get(i).getName() + (position == null ? "" : " " + position.getFile().getPath() + ":" + (position.getLine() + 1)));
    }
  }

  /**
   * Prints the children of container, one "name = value" line each, in order.
   */
  private static void printChildren(XValueContainer container, final String indent) throws InterruptedException {
    // Children may come in several batches, and they are kept in the order they arrive.
    final List<XValueChildrenList> lists = new ArrayList<XValueChildrenList>();
    final CountDownLatch latch = new CountDownLatch(1);
    container.computeChildren(new XCompositeNode() {
      @Override
      public void addChildren(XValueChildrenList children, boolean last) {
        lists.add(children);
        if (last) {
          latch.countDown();
        }
      }

      @Override
      public void setErrorMessage(String errorMessage) {
        System.out.println(indent + "Error: " + errorMessage);
        latch.countDown();
      }

      @Override
      public boolean isObsolete() {
        return false;
      }
    });
    // Values are presented only after this wait, each blocking up to 10 seconds in present.
    latch.await(10, TimeUnit.SECONDS);
    for (XValueChildrenList children : lists) {
      for (int i = 0; i < children.size(); i++) {
        System.out.println(indent + children.getName(i) + " = " + present(children.getValue(i)));
      }
    }
  }

  private static String present(XValue value) throws InterruptedException {
    // Stays "?" when no presentation arrives within 10 seconds.
    final String[] text = {"?"};
    final CountDownLatch latch = new CountDownLatch(1);
    value.computePresentation(new XValueNode() {
      @Override
      public void setPresentation(Icon icon, String type, String value, boolean hasChildren) {
        // A type is put before the value, e.g. type "number" with value "42" gives "number 42"; a
        // null type leaves only the value.
        text[0] = (type == null ? "" : type + " ") + value;
        latch.countDown();
      }

      @Override
      public boolean isObsolete() {
        return false;
      }
    });
    latch.await(10, TimeUnit.SECONDS);
    return text[0];
  }

  private static void evaluate(XDebugSession session, String expression) throws InterruptedException {
    XStackFrame frame = session.getCurrentStackFrame();
    // When no frame is current, the debug process's own evaluator is used.
    XDebuggerEvaluator evaluator = frame == null ? session.getDebugProcess().getEvaluator() : frame.getEvaluator();
    final XValue[] result = {null};
    final CountDownLatch latch = new CountDownLatch(1);
    evaluator.evaluate(expression, new XDebuggerEvaluator.XEvaluationCallback() {
      @Override
      public void evaluated(XValue value) {
        result[0] = value;
        latch.countDown();
      }

      @Override
      public void errorOccurred(String errorMessage) {
        System.out.println("Error: " + errorMessage);
        latch.countDown();
      }
    }, null);
    // presented here, not on the thread that reads the answers the presentation may need
    if (latch.await(10, TimeUnit.SECONDS) && result[0] != null) {
      System.out.println("= " + present(result[0]));
    }
  }

  private static void reload(XDebugSession session) {
    DefaultActionGroup group = new DefaultActionGroup();
    // One group takes all three action slots, so the action is found wherever the process puts it.
    session.getDebugProcess().registerAdditionalActions(group, group, group);
    for (AnAction action : group.getChildren()) {
      // The action is found by its text, and only the first match runs.
      if ("Reload Page".equals(action.getText())) {
        // The event's data map holds only the session under XDebugSession.DATA_KEY.
        action.actionPerformed(new AnActionEvent(Collections.<DataKey<?>, Object>singletonMap(XDebugSession.DATA_KEY, session)));
        return;
      }
    }
    System.out.println("Error: no Reload Page action");
  }
}
