package com.intellij.chromeConnector.debugger;

import com.intellij.execution.ExecutionResult;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile;
import com.intellij.openapi.vfs.impl.http.RemoteFileState;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;
import com.intellij.util.SmartList;
import com.intellij.util.Url;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.xdebugger.ObsolescentAsyncResults;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xml.util.HtmlUtil;
import com.jetbrains.debugger.wip.WipConsoleMessageTask;
import com.jetbrains.javascript.debugger.scripts.VmScriptFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.DebugEventAdapter;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.SuspendState;
import org.jetbrains.debugger.ValueModifierUtil;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.sourcemap.SourceMap;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.jetbrains.wip.EventHandler;
import org.jetbrains.wip.WipCommandProcessor;
import org.jetbrains.wip.WipNetworkManager;
import org.jetbrains.wip.WipScriptManager;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.console.ConsoleMessageValue;
import org.jetbrains.wip.protocol.console.MessageAddedEventData;
import org.jetbrains.wip.protocol.console.MessageRepeatCountUpdatedEventData;
import org.jetbrains.wip.protocol.page.Reload;
import org.jetbrains.wip.protocol.runtime.Evaluate;
import org.jetbrains.wip.protocol.runtime.EvaluateResult;

public class ChromeDebugProcess extends V8DebugProcess<VmConnection<?>> {
  private static final Pattern HEX_POSTFIX_PATTERN = Pattern.compile("@0x\\p{XDigit}+");

  public ChromeDebugProcess(@NotNull XDebugSession session, @NotNull DebuggableFileFinder finder, @NotNull VmConnection connection, @Nullable ExecutionResult executionResult) {
    super(session, finder, connection, executionResult);

    // Registration is deferred until the connection starts, because the handlers cast getVm() to
    // WipVm and use its command processor.
    connection.executeOnStart(new Runnable() {
      @Override
      public void run() {
        WipVm vm = (WipVm)getVm();
        vm.getCommandProcessor().getEventMap().add(MessageAddedEventData.TYPE, new EventHandler<MessageAddedEventData>() {
          @Override
          public void consume(MessageAddedEventData data, WipVm tab) {
            ConsoleMessageValue message = data.message();
            WipNetworkManager.RequestInfo request = ((WipVm)getVm()).getNetworkManager().getRequest(message.networkRequestId());
            // A null request means the message has no tracked network request, so it is shown;
            // messages caused by source map fetches are hidden.
            if (request == null || !request.isSourceMapRequest()) {
              consolePrinter.add(new WipConsoleMessageTask(message, request));
            }
          }
        });

        vm.getCommandProcessor().getEventMap().add(MessageRepeatCountUpdatedEventData.TYPE, new EventHandler<MessageRepeatCountUpdatedEventData>() {
          @Override
          public void consume(MessageRepeatCountUpdatedEventData data, WipVm tab) {
            // Only the count is passed; consolePrinter decides which printed message it applies
            // to.
            consolePrinter.updateRepeatCount(data.count());
          }
        });
      }
    });

    setElementsInspectorEnabled(true);

    connection.addDebugListener(new DebugEventAdapter() {
      @Override
      public void sourceMapFound(@NotNull Script script, @Nullable Url sourceMapUrl, @NotNull String sourceMapData) {
        // decodeSourceMap may return null, and only successfully decoded maps reach
        // sourceMapFound.
        SourceMap sourceMap = decodeSourceMap(sourceMapUrl, sourceMapData, script);
        if (sourceMap != null) {
          ChromeDebugProcess.this.sourceMapFound(script, sourceMap);
        }
      }

      @Override
      public void navigated(String newUrl) {
        // Navigating clears the console, so messages from the previous page do not stay alongside
        // the new one.
        consolePrinter.clear();
      }
    }, this);
  }

  @Override
  protected JavaScriptDebuggerViewSupport createDebuggerViewSupport() {
    return new BrowserJavaScriptDebuggerViewSupport(this);
  }

  public XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return null;
  }

  @Nullable
  public Url getCurrentLocationUrl() {
    final Vm vm = getVm();
    // Null until a VM exists; otherwise the WIP VM reports the page URL.
    return vm == null ? null : ((WipVm)vm).getCurrentUrl();
  }

  @Override
  protected void suspendedWithoutBreakpoint(@NotNull SuspendContext context, @NotNull final Script script) {
    final CallFrame topFrame = context.getTopFrame();
    if (context.getState() == SuspendState.NORMAL && script.getType() != Script.Type.NATIVE &&
        topFrame != null && topFrame.getLine() == 0 && context.getBreakpointsHit().isEmpty()) {
      // Ignore 0 lines.
      ActionCallback callback = getVm().getScriptManager().getScriptSourceMapLoadCallback(script);
      if (callback != null && !callback.isProcessed()) {
        callback.doWhenProcessed(new Runnable() {
          @Override
          public void run() {
            // By the time the callback runs the session may already be suspended again, and in
            // that case it is left alone.
            if (!getSession().isSuspended()) {
              resume();
            }
          }
        });
      }
      else {
        resume();
      }
    }
    else {
      super.suspendedWithoutBreakpoint(context, script);
    }
  }

  // Shifts the line by the position of the matching inline script tag in an HTML document
  protected int correctScriptLine(@NotNull VirtualFile file, @NotNull Script script, int line) {
    // VM script files, remote files not yet downloaded and plain JavaScript files have no
    // surrounding HTML, so the line needs no shift.
    if (file instanceof VmScriptFile ||
        (file instanceof HttpVirtualFile && ((HttpVirtualFile)file).getFileInfo().getState() != RemoteFileState.DOWNLOADED) ||
        file.getFileType() == JavaScriptSupportLoader.JAVASCRIPT) {
      return line;
    }
    else {
      // PSI and document access need a read action; the token is released in finally even on the
      // early return.
      AccessToken token = ReadAction.start();
      Document document;
      List<XmlTag> scriptTags;
      try {
        PsiFile psiFile = PsiManager.getInstance(getSession().getProject()).findFile(file);
        document = FileDocumentManager.getInstance().getDocument(file);
        // With no PSI, no document or a line past the document's end, no tag offset can be
        // applied.
        if (psiFile == null || document == null || document.getLineCount() <= line) {
          return line;
        }

        CharSequence text = psiFile.getViewProvider().getContents();
        int i = -1;
        scriptTags = null;
        // Each search starts one past the previous hit. Only inline tags, meaning script tags
        // without a src attribute, are kept, in text order.
        while ((i = CharArrayUtil.indexOf(text, "<script", i + 1)) != -1) {
          PsiElement element = psiFile.findElementAt(i);
          if (element != null && element.getParent() instanceof XmlTag) {
            XmlTag tag = (XmlTag)element.getParent();
            if (HtmlUtil.isScriptTag(tag) && tag.getAttribute("src") == null) {
              if (scriptTags == null) {
                scriptTags = new SmartList<XmlTag>();
              }
              scriptTags.add(tag);
            }
          }
        }
      }
      finally {
        token.finish();
      }

      if (ContainerUtil.isEmpty(scriptTags)) {
        return line;
      }

      int scriptIndex;
      // With one inline tag there is nothing to match. Otherwise the script's index among the
      // page's scripts for this URL, sorted by the script manager, selects the tag.
      if (scriptTags.size() == 1) {
        scriptIndex = 0;
      }
      else {
        List<Script> scripts = ((WipScriptManager)getVm().getScriptManager()).findAndSortDocumentScriptsByUrl(script.getUrl());
        scriptIndex = ContainerUtil.indexOfIdentity(scripts, script);
        // An unknown script, or more scripts than inline tags, leaves the line unchanged rather
        // than picking a wrong tag.
        if (scriptIndex == -1 || scriptIndex >= scriptTags.size()) {
          return line;
        }
      }

      // Reading the tag's offset is a PSI access, so it takes a fresh read action after the first
      // one was released.
      token = ReadAction.start();
      int offset;
      try {
        offset = scriptTags.get(scriptIndex).getTextOffset();
      }
      finally {
        token.finish();
      }
      return line + document.getLineNumber(offset);
    }
  }

  @Contract("null -> null; !null -> !null")
  @Override
  public String normalizeMemberName(@Nullable String functionName) {
    // Null passes through unchanged, as the contract states, before any pattern work.
    String name = super.normalizeMemberName(functionName);
    if (name == null) {
      return null;
    }
    else {
      // strip hex address postfixes like "@0x1f2e"
      return HEX_POSTFIX_PATTERN.matcher(name).replaceAll("");
    }
  }

  public static void reloadPage(@NotNull final WipCommandProcessor commandProcessor) {
    // The first command reads the scroll position by value. Its callback then reloads without
    // cache and restores the position once the reload is done. If that evaluation is rejected, the
    // page is still reloaded, just without restoring the scroll.
    commandProcessor
      .send(new Evaluate("(function() { return {x: window.scrollX, y: window.scrollY, url: document.URL} })()")
              .returnByValue(true),
            new Function<EvaluateResult, Void>() {
              @Override
              public Void fun(EvaluateResult result) {
                final Map<String, Object> scrollPosition = (Map<String, Object>)result.result().value();
                ActionCallback reloadResult = commandProcessor.send(new Reload().ignoreCache(true));
                // If the position is the start already, do not waste time send one more command
                if (Math.round((Double)scrollPosition.get("x")) != 0 || Math.round((Double)scrollPosition.get("y")) != 0) {
                  reloadResult.doWhenDone(new Runnable() {
                    @Override
                    public void run() {
                      commandProcessor.send(new Evaluate("window.scroll(" + scrollPosition.get("x") + ", " + scrollPosition.get("y") + ")"));
                    }
                  });
                }
                return null;
              }
            })
      .doWhenRejected(new Runnable() {
        @Override
        public void run() {
          commandProcessor.send(new Reload().ignoreCache(true));
        }
      });
  }

  /**
   * Gives browser Window objects their own presentation and leaves every other object to the base
   * support.
   */
  private static class BrowserJavaScriptDebuggerViewSupport extends JavaScriptDebuggerViewSupport {
    public BrowserJavaScriptDebuggerViewSupport(@NotNull V8DebugProcess<?> process) {
      super(process);
    }

    @Override
    protected boolean computeObjectSpecificPresentation(@NotNull final ObjectValue objectValue, @NotNull final Variable variable, @NotNull final VariableContext context, @NotNull final XValueNode node, @NotNull final Icon icon, @NotNull final List<String> propertiesToShow) {
      // Returning false lets the base class present any object that is not a Window.
      if (!"Window".equals(objectValue.getClassName())) {
        return false;
      }

      StringBuilder builder = new StringBuilder();
      builder.append("[");
      for (String name : propertiesToShow) {
        // The first element is found by reference, so no separator is written before it.
        if (name != propertiesToShow.get(0)) {
          builder.append(", ");
        }
        // Each property is read through this, which the evaluation binds to objectValue, producing
        // one array with an element per property.
        builder.append("this");
        ValueModifierUtil.appendName(builder, name, false);
      }
      builder.append("]");
      ObsolescentAsyncResults.consume(context.getEvaluateContext().evaluate(builder.toString(), Collections.singletonMap("this", objectValue)), node, new PairConsumer<Value, XValueNode>() {
        @Override
        public void consume(Value value, XValueNode node) {
          // The array's properties are expected in the same order as propertiesToShow, so index i
          // pairs each name with its value.
          ObsolescentAsyncResults.consume(((ObjectValue)value).getProperties(), node, new PairConsumer<List<Variable>, XValueNode>() {
            @Override
            public void consume(List<Variable> variables, XValueNode node) {
              List<Variable> properties = new ArrayList<Variable>(propertiesToShow.size());
              for (int i = 0, n = propertiesToShow.size(); i < n; i++) {
                String name = propertiesToShow.get(i);
                Value value = variables.get(i).getValue();
                // Drops null and undefined values, and also a "name" property whose string is
                // empty.
                if (value != null && value.getType() != ValueType.UNDEFINED && (value.getType() != ValueType.STRING || !name.equals("name") || !StringUtil.isEmpty(value.getValueString()))) {
                  properties.add(new VariableImpl(name, value));
                }
              }
              // Only the filtered properties are passed on, so a Window shows just the ones with a
              // value.
              doSetObjectPresentation(node, properties, objectValue, icon);
            }
          });
        }
      });

      // True means this method takes over the presentation, and the node is filled in once both
      // evaluations finish.
      return true;
    }
  }
}
