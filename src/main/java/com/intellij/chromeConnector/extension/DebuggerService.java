/*
 * Routes JSON-RPC messages from the browser extension's web socket clients to the debugger VM of
 * the matching browser tab, and starts debug sessions on request. Each Client stores under
 * CONNECTION_KEY a map from tab id to JbWipVm. registerConnection adds to that map and removes the
 * entry when the VM is disposed; getVm and invoke look it up. An "inspect" message opens a new
 * Chrome debug session on the EDT, and that session's connection registers itself here when it
 * connects. Other messages are queued on the VM's queueProcessor and handed to its command
 * processor as results, errors or events.
 */
package com.intellij.chromeConnector.extension;

import com.google.gson.stream.JsonToken;
import com.intellij.chromeConnector.debugger.ChromeDebugProcess;
import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType;
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.browserConnection.BrowserConnectionManager;
import com.jetbrains.browserConnection.IdeService;
import com.jetbrains.javascript.debugger.DebuggableFileFinderImpl;
import com.jetbrains.javascript.debugger.JsFileUtil;

import gnu.trove.TIntObjectHashMap;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.io.jsonRpc.JsonServiceInvocator;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.wip.WipVm;

public final class DebuggerService implements JsonServiceInvocator {
  private static final Logger LOG = Logger.getInstance(DebuggerService.class);

  /**
   * Holds each client's tab-id-to-VM map as user data on the Client; registerConnection creates
   * the map the first time that client registers a tab.
   */
  private static final Key<TIntObjectHashMap<JbWipVm>> CONNECTION_KEY = Key.create("wsConnection");

  public static DebuggerService getInstance() {
    return ServiceManager.getService(DebuggerService.class);
  }

  /**
   * Throws IllegalStateException if this client already has a VM for the tab, so a tab has at most
   * one registered VM per client.
   */
  public void registerConnection(final Client client, final int tabId, JbWipVm vm) {
    TIntObjectHashMap<JbWipVm> connections = CONNECTION_KEY.get(client);
    if (connections == null) {
      connections = new TIntObjectHashMap<JbWipVm>();
      CONNECTION_KEY.set(client, connections);
    }

    if (connections.containsKey(tabId)) {
      throw new IllegalStateException("Connection " + tabId + " for client " + client + " is already registered");
    }
    connections.put(tabId, vm);

    // Disposing the VM drops its entry, so a later connect to the same tab and client can register
    // again instead of hitting the exception above.
    Disposer.register(vm, new Disposable() {
      @Override
      public void dispose() {
        TIntObjectHashMap<JbWipVm> connections = CONNECTION_KEY.get(client);
        if (connections != null) {
          connections.remove(tabId);
        }
      }
    });
  }

  @Nullable
  public JbWipVm getVm(int tabId, @Nullable Client client) {
    TIntObjectHashMap<JbWipVm> connections = client == null ? null : CONNECTION_KEY.get(client);
    return connections == null ? null : connections.get(tabId);
  }

  /**
   * Returns without doing anything when no project matches the page URL. Otherwise it runs on the
   * EDT, tied to the project's disposal. It starts a debug session titled with the page URL
   * without its parameters, then brings the project window to the front.
   */
  private static void inspect(@NotNull final Client client, @NotNull final String pageUrl, final int tabId) {
    final Url url = Urls.newFromEncoded(pageUrl);
    final Project project = IdeService.findProject(url);
    if (project == null) {
      return;
    }

    AppUIUtil.invokeOnEdt(new Runnable() {
      @Override
      public void run() {
        try {
          //noinspection ConstantConditions
          XDebuggerManager.getInstance(project)
            .startSessionAndShowTab(JsFileUtil.trimTitle(url.trimParameters().toDecodedForm()), JavascriptDebugConfigurationType.getTypeInstance().getIcon(), null, false, new XDebugProcessStarter() {
              @NotNull
              @Override
              public XDebugProcess start(@NotNull XDebugSession session) {
                // Prefers the browser this client is bound to, and falls back to the first
                // configured Chrome-family browser.
                WebBrowser browser = BrowserConnectionManager.getInstance().getBrowser(client);
                if (browser == null) {
                  browser = WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME);
                }
                final ExtBackedChromeConnection connection = new ExtBackedChromeConnection(browser);
                ChromeDebugProcess process = new ChromeDebugProcess(session, new RemoteDebuggingFileFinder(Collections.emptyList(), new DebuggableFileFinderImpl(project, url)), connection, null) {
                  @Override
                  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar, @NotNull DefaultActionGroup settings) {
                    // Calls the two-group super overload, then puts Reload Page before the Resume
                    // action in the left toolbar.
                    super.registerAdditionalActions(leftToolbar, topToolbar);
                    leftToolbar.add(new ReloadPageAction(), new Constraints(Anchor.BEFORE, "Resume"));
                  }
                };
                // usePreliminaryPage is false, so connect starts processing at once. It also
                // registers the VM for this client and tab before the process is returned.
                connection.connect(client, tabId, url, false);
                return process;
              }
            });
          ProjectUtil.focusProjectWindow(project, true);
        }
        catch (ExecutionException e) {
          LOG.error(e);
        }
      }
    }, project.getDisposed());
  }

  /**
   * Enabled only when the event carries a debug session. When run, it saves all documents first so
   * that unsaved edits are on disk, then reloads the page through the VM's command processor. It
   * does nothing if the process has no VM yet.
   */
  public static class ReloadPageAction extends AnAction {
    public ReloadPageAction() {
      super("Reload Page", null, AllIcons.Actions.Restart);
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(e.getData(XDebugSession.DATA_KEY) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      XDebugSession session = e.getData(XDebugSession.DATA_KEY);
      final ChromeDebugProcess debugProcess = session == null ? null : (ChromeDebugProcess)session.getDebugProcess();
      if (debugProcess != null) {
        AppUIUtil.invokeOnEdt(new Runnable() {
          @Override
          public void run() {
            final WipVm vm = (WipVm)debugProcess.getVm();
            if (vm != null) {
              FileDocumentManager.getInstance().saveAllDocuments();
              ChromeDebugProcess.reloadPage(vm.getCommandProcessor());
            }
          }
        });
      }
    }
  }

  @Override
  public void invoke(@NotNull final String command, @NotNull final Client client, @NotNull final JsonReaderEx reader, @NotNull String message, final int messageId) {
    if (command.equals("inspect")) {
      inspect(client, reader.nextString(), reader.nextInt());
      return;
    }

    TIntObjectHashMap<JbWipVm> connections = client.getUserData(CONNECTION_KEY);
    // The tab id is consumed here, before the queued consumer reads the remaining arguments.
    final JbWipVm connection = connections == null ? null : connections.get(reader.nextInt());
    if (connection == null) {
      // A missing VM is expected for "detached" and "handleResult", which are dropped quietly. Any
      // other command without a VM is logged as a warning.
      if (!command.equals("detached") && !command.equals("handleResult")) {
        LOG.warn("connection null " + message);
      }
      return;
    }

    // A detach is handled at once rather than queued behind pending messages.
    if (command.equals("detached")) {
      connection.externallyDetached();
      return;
    }

    // The consumer reads the rest of the message itself. For handleResult and handleEvent it
    // passes null instead of the reader when the next token closes the array, meaning no payload
    // follows the id or event name.
    connection.queueProcessor.add(new Consumer<WipVm>() {
      @Override
      public void consume(WipVm connection) {
        if (command.equals("handleResult")) {
          connection.getCommandProcessor().commandResultReceived(reader.nextInt(), reader.peek() == JsonToken.END_ARRAY ? null : reader);
        }
        else if (command.equals("handleError")) {
          connection.getCommandProcessor().commandErrorReceived(reader.nextInt(), reader.nextString());
        }
        else if (command.equals("handleEvent")) {
          connection.getCommandProcessor().eventEmitted(reader.nextString(), reader.peek() == JsonToken.END_ARRAY ? null : reader);
        }
        else {
          // Any command other than the ones listed above that reaches the queue throws when the
          // queue runs it.
          throw new IllegalStateException("unknown method " + command);
        }
      }
    });
  }
}
