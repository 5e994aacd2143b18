/*
 * Drives the Chrome debug process over a VM whose WebSocket traffic runs through an in-memory
 * Netty channel. in() feeds browser messages to the IDE and out() takes the IDE's next request, so
 * each test scripts both sides of the protocol in turn. Every test gets fresh fields, so request
 * ids start at 1 in each one. Breakpoint regexps are reached through reflection. Exception
 * breakpoints, pauses, variables, completion and source maps are checked through the process,
 * session and VM, with PSI elements built from dynamic proxies wherever the debugger reads source
 * structure.
 */
package com.intellij.chromeConnector.debugger;

import com.google.gson.JsonParser;
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType;
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties;
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ThreeState;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointImpl;
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl;
import com.jetbrains.debugger.wip.WipRemoteVmConnection;
import com.jetbrains.javascript.debugger.DebuggableFileFinderImpl;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.io.LocalFileFinder;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.ExceptionData;
import org.jetbrains.debugger.HasUrl;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.frame.CallFrameView;
import org.jetbrains.debugger.sourcemap.SourceMap;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.jsonProtocol.JsonReaders;
import org.jetbrains.wip.StandaloneWipVm;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/**
 * The rules under Chromium Remote debugging, over a page's VM that is a channel here.
 */
public class ChromeDebugProcessTest {
  /**
   * Absolute path of the b.js.map fixture; the b.js script URL and B_TS are both derived from it
   * by editing its name.
   */
  private static final String MAP = new File("src/test/resources/chromium/b.js.map").getAbsolutePath();
  /**
   * Frames written inbound reach the VM as browser messages; frames the VM writes wait outbound
   * until out() reads them, oldest first.
   */
  private final EmbeddedChannel channel = new EmbeddedChannel();
  private final ProjectImpl project = new ProjectImpl("p");
  private final XDebugSessionImpl session = new XDebugSessionImpl(project, XDebuggerManager.getInstance(project));
  private final WipRemoteVmConnection connection = new WipRemoteVmConnection(null) {
    {
      vm = new StandaloneWipVm(getDebugEventListener(), "http://h/", channel);
    }
  };
  private final ChromeDebugProcess process = new ChromeDebugProcess(session, new DebuggableFileFinderImpl(project, null), connection, null);

  /**
   * Single quotes become double quotes, so test JSON is written with single quotes and cannot hold
   * a literal one.
   */
  private void in(String json) {
    channel.writeInbound(new TextWebSocketFrame(json.replace('\'', '"')));
  }

  /**
   * Null means no request is waiting, which tests use to assert that nothing was sent; quotes are
   * turned back into single ones to match the test literals.
   */
  private String out() {
    TextWebSocketFrame frame = channel.readOutbound();
    return frame == null ? null : frame.text().replace('"', '\'');
  }

  /**
   * find() searches anywhere in the string, so only the regexp's own anchors decide how much of
   * the URL must match.
   */
  private static boolean matches(String regExp, String url) {
    return Pattern.compile(regExp).matcher(url).find();
  }

  /**
   * Calls a private static method of LineBreakpointManagerImpl that takes a Url and a
   * case-sensitivity flag; the null receiver works only because the method is static.
   */
  private static String regExp(String method, Url url, boolean caseSensitive) throws Exception {
    Method create = LineBreakpointManagerImpl.class.getDeclaredMethod(method, Url.class, boolean.class);
    create.setAccessible(true);
    return (String)create.invoke(null, url, caseSensitive);
  }

  @Test
  public void breakpointRegExps() throws Exception {
    // A URL regexp keys on the file name alone: any host and directory match, and a query or
    // fragment may follow the name.
    String url = regExp("createUrlRegExp", Urls.newFromEncoded("http://h/app/a.js"), true);
    assertTrue(matches(url, "http://other/x/a.js?v=1") && matches(url, "file:///p/a.js#h"));
    // The name must match whole and, when case-sensitive, in its own case, so ba.js, a.jsx and
    // A.js are all refused.
    assertFalse(matches(url, "http://h/app/ba.js") || matches(url, "http://h/app/a.jsx") || matches(url, "http://h/app/A.js"));
    // Case-insensitive, A.js matches a.JS.
    assertTrue(matches(regExp("createUrlRegExp", Urls.newFromEncoded("http://h/app/A.js"), false), "http://h/a.JS"));
    // An encoded space matches both its encoded and its plain spelling.
    String space = regExp("createUrlRegExp", Urls.newFromEncoded("http://h/my%20file.js"), true);
    assertTrue(matches(space, "http://h/my%20file.js") && matches(space, "http://h/my file.js"));
    // An index.html regexp also accepts directory URLs on the same host, with or without a query,
    // but refuses another page or another host.
    String index = regExp("createUrlRegExp", Urls.newFromEncoded("http://h/app/index.html"), true);
    assertTrue(matches(index, "http://h/app/index.html") && matches(index, "http://h/app/") && matches(index, "http://h/?q") && matches(index, "http://h/other/"));
    assertFalse(matches(index, "http://h/app/a.html") || matches(index, "http://g/app/index.html"));

    // A file path regexp matches the name after either separator, so Unix and Windows paths in any
    // directory match, but nothing may follow the name.
    String path = regExp("createFilePathRegExp", Urls.newLocalFileUrl("/p/a.js"), true);
    assertTrue(matches(path, "/q/a.js") && matches(path, "C:\\q\\a.js"));
    assertFalse(matches(path, "/q/a.js?v") || matches(path, "/q/ba.js"));
    // A path with no directory gives a regexp anchored at both ends, which matches exactly that
    // name.
    assertEquals("^a\\.js$", regExp("createFilePathRegExp", Urls.newLocalFileUrl("a.js"), true));
    // toRealPath removes links from the directory path, so the real file's path used below
    // contains no link.
    Path dir = Files.createTempDirectory("links").toRealPath();
    Path link = Files.createSymbolicLink(dir.resolve("link.js"), Files.createFile(dir.resolve("real.js")));
    String linked = regExp("createFilePathRegExp", Urls.newLocalFileUrl(link.toString()), true);
    // A link's regexp matches the link name in any directory, and matches its target only by the
    // target's full real path.
    assertTrue(matches(linked, "/x/link.js") && matches(linked, dir.resolve("real.js").toString()));
    // The target's name on its own, in another directory, does not match.
    assertFalse(matches(linked, "/x/real.js"));
    // The link is deleted before its target and the directory last, since a directory must be
    // empty to be deleted.
    Files.delete(link);
    Files.delete(dir.resolve("real.js"));
    Files.delete(dir);
  }

  /**
   * uncaughtOnly limits the breakpoint to uncaught exceptions; a null name matches any exception.
   */
  private XBreakpoint<JavaScriptExceptionBreakpointProperties> exceptionBreakpoint(boolean uncaughtOnly, String name) {
    return new XBreakpointImpl<JavaScriptExceptionBreakpointProperties>(JavaScriptExceptionBreakpointType.class, new JavaScriptExceptionBreakpointProperties(uncaughtOnly, name));
  }

  /**
   * Turns a remote-object JSON with the given class name and objectId 7 into a VM value, in the
   * same way the VM reads a browser reply.
   */
  private Value object(String className) {
    WipVm vm = (WipVm)process.getVm();
    return vm.getEvaluateContext().getValueManager().createValue(JsonReaders.create(RemoteObjectValue.class, JsonParser.parseString(
      ("{'type':'object','className':'" + className + "','objectId':'7'}").replace('\'', '"')).getAsJsonObject()));
  }

  /**
   * An exception event with the given value and caught state; its message is null.
   */
  private static ExceptionData exception(final Value value, final ThreeState uncaught) {
    return new ExceptionData() {
      @NotNull
      @Override
      public Value getExceptionValue() {
        return value;
      }

      @NotNull
      @Override
      public ThreeState isUncaught() {
        return uncaught;
      }

      @Override
      public String getExceptionMessage() {
        return null;
      }
    };
  }

  @Test
  public void exceptionBreakpointModesAndMatching() {
    ChromeExceptionBreakpointHandler handler = new ChromeExceptionBreakpointHandler(process);
    XBreakpoint<JavaScriptExceptionBreakpointProperties> uncaught = exceptionBreakpoint(true, null), typeError = exceptionBreakpoint(false, "TypeError");
    XBreakpoint<JavaScriptExceptionBreakpointProperties> uncaughtX = exceptionBreakpoint(true, "X");
    handler.registerBreakpoint(uncaught);
    // The pause state sent to the browser follows the widest registered mode: an uncaught
    // breakpoint on its own gives 'uncaught', as request 1.
    assertEquals("{'id':1,'method':'Debugger.setPauseOnExceptions','params':{'state':'uncaught'}}", out());
    handler.registerBreakpoint(typeError);
    // A breakpoint that also covers caught exceptions raises the state to 'all', in request 2.
    assertTrue(out().contains("'all'"));
    handler.registerBreakpoint(uncaughtX);
    // Another uncaught-only breakpoint leaves the state at 'all', so nothing is sent.
    assertNull(out());

    // Without exception data nothing can match, and the result is rejected.
    assertTrue(handler.findBreakpoint(null).isRejected());
    // An object whose class name is TypeError matches the TypeError breakpoint at once, without
    // any request.
    assertSame(typeError, handler.findBreakpoint(exception(object("TypeError"), ThreeState.NO)).getResult());
    // UNSURE counts as possibly uncaught, so a number thrown as an exception matches the unnamed
    // uncaught breakpoint.
    assertSame(uncaught, handler.findBreakpoint(exception(new PrimitiveValue(ValueType.NUMBER, "1"), ThreeState.UNSURE)).getResult());
    // When caught, the same number matches neither uncaught-only breakpoint nor the TypeError
    // name, so the result is null.
    assertNull(handler.findBreakpoint(exception(new PrimitiveValue(ValueType.NUMBER, "1"), ThreeState.NO)).getResult());
    // else by the object's name, or its type
    AsyncResult<XBreakpoint<?>> byName = handler.findBreakpoint(exception(object("Object"), ThreeState.YES));
    // The plain Object class name makes the handler ask for the exception's properties, in request
    // 3.
    assertTrue(out().contains("'id':3,'method':'Runtime.getProperties'"));
    // The reply carries both the name X and the type TypeError; for an uncaught exception the name
    // wins and picks the uncaught X breakpoint.
    in("{'id':3,'result':{'result':[{'name':'type','value':{'type':'string','value':'TypeError'}},{'name':'name','value':{'type':'string','value':'X'}}]}}");
    assertSame(uncaughtX, byName.getResult());
    // A caught exception whose reply holds only a type falls back to that type and picks the
    // TypeError breakpoint.
    AsyncResult<XBreakpoint<?>> byType = handler.findBreakpoint(exception(object("Object"), ThreeState.NO));
    // The getProperties request is drained so that later out() calls see the next request.
    out();
    in("{'id':4,'result':{'result':[{'name':'type','value':{'type':'string','value':'TypeError'}}]}}");
    assertSame(typeError, byType.getResult());

    // Removing the only breakpoint that covers caught exceptions drops the state back to
    // 'uncaught'.
    handler.unregisterBreakpoint(typeError, false);
    assertTrue(out().contains("'uncaught'"));
    // An uncaught-only breakpoint still remains, so the state is unchanged and nothing is sent.
    handler.unregisterBreakpoint(uncaught, false);
    assertNull(out());
    // With no exception breakpoint left, the state becomes 'none'.
    handler.unregisterBreakpoint(uncaughtX, false);
    assertTrue(out().contains("'none'"));
  }

  /**
   * A Debugger.paused message with one frame in script 1 at a zero-based line and column 0, an
   * empty scope chain and an undefined this; tests splice in scopes or frames by string
   * replacement.
   */
  private static String paused(int line) {
    return "{'method':'Debugger.paused','params':{'reason':'other','callFrames':[{'callFrameId':'f','functionName':'','location':{'scriptId':'1','lineNumber':" +
           line + ",'columnNumber':0},'scopeChain':[],'this':{'type':'undefined'}}]}}";
  }

  private static final String A_JS = new File("src/test/resources/chromium/a.js").getAbsolutePath();

  private void scriptParsed() {
    session.init(process);
    connection.setState(ConnectionStatus.CONNECTED, null);
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'1','url':'" + Urls.newLocalFileUrl(A_JS) + "','startLine':0,'startColumn':0,'endLine':17}}");
  }

  @Test
  public void stopOnFirstLineWithoutBreakpointIsSkipped() {
    scriptParsed();
    in(paused(0));
    assertEquals("{'id':1,'method':'Debugger.resume','params':{}}", out());
    assertFalse(session.isSuspended());
    // A pause on any other line stays, and no request is sent.
    in(paused(1));
    assertNull(out());
    assertTrue(session.isSuspended());
  }

  @Test
  public void normalizeMemberName() {
    assertNull(process.normalizeMemberName(null));
    assertEquals("a.b", process.normalizeMemberName("a@0x1f2E.b@0xAB"));
    // g is not a hex digit, so the name is kept whole.
    assertEquals("f@0xg", process.normalizeMemberName("f@0xg"));
  }

  /**
   * A script known only by its URL.
   */
  private static HasUrl script(final Url url) {
    return new HasUrl() {
      @NotNull
      @Override
      public Url getUrl() {
        return url;
      }
    };
  }

  @Test
  public void decodeSourceMap() {
    HasUrl script = script(Urls.newFromEncoded("http://h/js/a.js"));
    SourceMap inline = process.decodeSourceMap(null, "{'version':3,'sources':['../src/a.ts'],'names':[],'mappings':'AAAA'}".replace('\'', '"'), script);
    assertEquals("http://h/src/a.ts", inline.getSourceResolver().getCanonicalizedSources()[0].toExternalForm());
    // a local map is read, a remote one looked for beside the script's file; the sources are the map's neighbours
    SourceMap local = process.decodeSourceMap(Urls.newLocalFileUrl(MAP), null, script);
    assertEquals(MAP.replace("b.js.map", "b.ts"), local.getSourceResolver().getCanonicalizedSources()[0].getPath());
    assertEquals(1, local.getSourceLineByRawLocation(2, 0));
    SourceMap beside = process.decodeSourceMap(Urls.newFromEncoded("http://h/b.js.map"), null, script(Urls.newLocalFileUrl(MAP.replace(".map", ""))));
    assertEquals("http://h/b.ts", beside.getSourceResolver().getCanonicalizedSources()[0].toExternalForm());
    // A remote script has no local file to look beside, so a remote map for it yields null.
    assertNull(process.decodeSourceMap(Urls.newFromEncoded("http://h/b.js.map"), null, script));
    // Map text that is not valid JSON yields null rather than an exception.
    assertNull(process.decodeSourceMap(null, "{", script));
  }

  /**
   * Returned by every proxy's getContainingFile and read when a call is made, not when the proxy
   * is built, so the file can be assigned after its children already exist.
   */
  private PsiFile file;

  /**
   * What a parser would build: an element of file over [start, end) with its text (or name),
   * children, and what it resolves to; a file finds its child at an offset.
   */
  private PsiElement psi(Class<?> type, final String text, final int start, final int end, final PsiElement target, final PsiElement... children) {
    // The proxy implements only the one given interface, and any method not listed returns null,
    // so a method with a primitive return type must be listed, as isValid and hashCode are.
    return (PsiElement)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
          // The same string answers both as text and as name.
          case "getText": case "getName": return text;
          case "getTextRange": return new TextRange(start, end);
          case "getTextOffset": return start;
          case "getTextLength": return end - start;
          case "getLanguage": return new Language(null);
          // The text is read as a file path, so only a proxy whose text is a path gets a virtual
          // file.
          case "getVirtualFile": return LocalFileFinder.findFile(text);
          case "getNode": return new ASTNode() {
            @Override
            public int getStartOffset() {
              return start;
            }
          };
          case "getChildren": return children;
          case "getContainingFile": return file;
          // A reference's first child is its qualifier, so qualified references are built with the
          // qualifier first.
          case "getQualifier": return children.length == 0 ? null : children[0];
          case "resolve": return target;
          case "multiResolve": return new ResolveResult[]{new ResolveResult() {
            @Override
            public PsiElement getElement() {
              return target;
            }
          }};
          // accept visits only this element; going down into children is left to the visitor.
          case "accept": ((PsiElementVisitor)args[0]).visitElement((PsiElement)proxy); return null;
          // Only the first child is checked, against an empty range at the offset: in the
          // variables test, offset 62 lies inside tick's 15 to 100, so tick is found. A proxy
          // without children cannot answer this call.
          case "findElementAt": return children[0].getTextRange().contains(new TextRange((Integer)args[0], (Integer)args[0])) ? children[0] : null;
          case "isValid": return true;
          // Identity equality and identity hash keep each proxy distinct as a key or set member.
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
        }
        return null;
      }
    });
  }

  // Variables at a paused frame, with the file's PSI: a.js:4 (offset 62) in tick (15-100), o declared before it, late
  // after; the locals declared after are left out, the expressions o.a.b and its qualifiers follow
  @Test
  public void frameVariablesAndExpressions() {
    // o's declaration, at 41 to 42, comes before the paused offset.
    PsiElement o = psi(JSLocalVariable.class, "o", 41, 42, null);
    // o.a resolves to property a, and its qualifier o resolves to the declaration of o.
    PsiElement qualifiedO = psi(JSReferenceExpression.class, "o.a", 50, 53, psi(JSProperty.class, "a", 46, 47, null), psi(JSReferenceExpression.class, "o", 50, 51, o));
    // tick holds o, the reference o.a.b whose qualifier is o.a, and late, which is declared at 70,
    // after the paused offset 62.
    PsiElement tick = psi(JSFunction.class, "tick", 15, 100, null, o, psi(JSReferenceExpression.class, "o.a.b", 50, 55, psi(JSProperty.class, "b", 48, 49, null), qualifiedO),
                          psi(JSLocalVariable.class, "late", 70, 74, null));
    // The file spans 0 to 200 with tick as its only child, and is assigned before any lookup reads
    // it.
    file = (PsiFile)psi(PsiFile.class, "", 0, 200, null, tick);
    // The PSI is registered for a.js and cleared in finally, so it does not reach later tests.
    PsiManager.getInstance(project).setPsiFile(LocalFileFinder.findFile(A_JS), file);
    try {
      scriptParsed();
      in(paused(3).replace("'scopeChain':[]", "'scopeChain':[{'type':'local','object':{'type':'object','objectId':'L'}}]"));
      final List<XValueChildrenList> children = new ArrayList<XValueChildrenList>();
      ((CallFrameView)session.getCurrentStackFrame()).computeChildren(new XCompositeNode() {
        @Override
        public void addChildren(XValueChildrenList list, boolean last) {
          children.add(list);
        }

        @Override
        public void setErrorMessage(String errorMessage) {
        }

        @Override
        public boolean isObsolete() {
          return false;
        }
      });
      // Listing the frame starts by asking for the local scope's properties, in request 1.
      assertTrue(out().contains("'Runtime.getProperties','params':{'objectId':'L'"));
      // late is declared after the paused offset, so it is left out; o and step are both shown,
      // even though the PSI has no declaration for step.
      in("{'id':1,'result':{'result':[{'name':'o','value':{'type':'number','value':1}},{'name':'late','value':{'type':'undefined'}},{'name':'step','value':{'type':'number','value':2}}]}}");
      // the expressions, each evaluated in the frame
      String[] expressions = {"o.a.b", "o.a", "o"};
      // Each expression is evaluated in the frame in turn, outermost first; reply i answers
      // request i + 2 with value i + 2, so o.a.b is 2, o.a is 3 and o is 4.
      for (int i = 0; i < expressions.length; i++) {
        assertTrue(out().contains("'expression':'" + expressions[i] + "'"));
        in("{'id':" + (i + 2) + ",'result':{'result':{'type':'number','value':" + (i + 2) + "}}}");
      }
      StringBuilder shown = new StringBuilder();
      for (int i = 0; i < children.get(0).size(); i++) {
        shown.append(children.get(0).getName(i)).append('=').append(((VariableView)children.get(0).getValue(i)).getValue().getValueString()).append(' ');
      }
      // Numbers show as doubles, and the scope's o=1.0 and the evaluated o=4.0 are separate
      // entries, with the locals listed first.
      assertEquals("o=1.0 step=2.0 o.a.b=2.0 o.a=3.0 o=4.0 ", shown.toString());
    }
    finally {
      PsiManager.getInstance(project).setPsiFile(LocalFileFinder.findFile(A_JS), null);
    }
  }

  // Console completion: the locals of the frame in view, none where its local scope is empty (the caller's here)
  @Test
  public void completionLocals() {
    scriptParsed();
    // A local scope template whose objectId is L followed by the frame index.
    String scope = "'scopeChain':[{'type':'local','object':{'type':'object','objectId':'L%d'}}]";
    in(paused(3).replace("'scopeChain':[]", String.format(scope, 0) + ",'this':{'type':'undefined'}},{'callFrameId':'g','functionName':''," +
                                            "'location':{'scriptId':'1','lineNumber':6,'columnNumber':0}," + String.format(scope, 1)));
    // The call frames of the suspended context, with the top frame first.
    CallFrame[] frames = ((WipVm)process.getVm()).getSuspendContextManager().getContext().getCallFrames().getResult();
    LocalVariablesHolder locals = new LocalVariablesHolder(process.getDebuggerViewSupport());
    String[] properties = {"[{'name':'x','value':{'type':'number','value':1}}]", "[]"};
    for (int i = 0; i < properties.length; i++) {
      // Switching the frame and updating asks for that frame's local scope, in request i + 1.
      locals.callFrame = frames[i];
      locals.update();
      assertTrue(out().contains("'objectId':'L" + i + "'"));
      in("{'id':" + (i + 1) + ",'result':{'result':" + properties[i] + "}}");
      // The top frame knows x as a number, while the caller's empty scope knows no x.
      assertEquals(i == 0 ? "number" : null, locals.getTypeByName("x"));
    }
  }

  /**
   * b.ts sits beside the map fixture.
   */
  private static final String B_TS = MAP.replace("b.js.map", "b.ts");

  // Source maps, with b.js's line 3 mapped to b.ts's line 2 at columns 0, 17 (who) and 20: a map that comes while paused
  // where a breakpoint maps to sets that breakpoint too; the name under the caret is evaluated as its own generated span
  @Test
  public void sourceMapWhilePaused() {
    XDebuggerManager.getInstance(project).addBreakpoint(new XLineBreakpointImpl<Object>(JavaScriptBreakpointType.class, null, new XSourcePositionImpl(LocalFileFinder.findFile(B_TS), 1), null));
    scriptParsed();
    in("{'method':'Debugger.scriptParsed','params':{'scriptId':'2','url':'" + Urls.newLocalFileUrl(MAP.replace(".map", "")) + "','startLine':0,'startColumn':0,'endLine':5}}");
    // The breakpoint is first sent with a URL regexp for b.ts itself.
    assertTrue(out().contains("'urlRegex':'/b\\\\.ts"));
    in(paused(2).replace("'scriptId':'1'", "'scriptId':'2'"));
    Script script = ((WipVm)process.getVm()).getScriptManager().findScript("2");
    // Passing the map as text with a null URL makes it an inline map whose sources resolve against
    // b.js's URL.
    process.sourceMapFound(script, process.decodeSourceMap(null, "{'version':3,'sources':['b.ts'],'names':[],'mappings':';;AACA,iBAAiB,GAAG'}".replace('\'', '"'), script));
    assertEquals("{'id':2,'method':'Debugger.setBreakpointByUrl','params':{'lineNumber':2,'urlRegex':'/b\\\\.js([;?#].*)?$','columnNumber':0}}", out());

    // The file's text is the b.ts path, so getVirtualFile finds the file; the file has no
    // children.
    file = (PsiFile)psi(PsiFile.class, B_TS, 0, 53, null);
    // who, at 47 to 50, resolves to the local who declared at 15 to 18.
    PsiElement who = psi(JSReferenceExpression.class, "who", 47, 50, psi(JSLocalVariable.class, "who", 15, 18, null));
    // The evaluator's element condition gives the expression for the element under the caret in
    // the b.ts document.
    ExpressionInfo info = ((ChromeEvaluator)session.getCurrentStackFrame().getEvaluator()).getElementCondition()
      .getEvaluationExpression(who, FileDocumentManager.getInstance().getDocument(LocalFileFinder.findFile(B_TS)), project);
    assertEquals("who", info.getExpressionText());
  }
}
