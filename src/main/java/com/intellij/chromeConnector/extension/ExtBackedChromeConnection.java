/*
 * Connects a debug session to a Chrome tab through the IDE browser extension and the built-in web
 * socket server. open shows a waiting status, watches for the backing client disconnecting, and
 * schedules an error balloon after ten seconds. It then asks BrowserConnectionManager for the
 * connected browser and to attach an inspector to the URL, and calls connect once that succeeds.
 * connect creates the JbWipVm, makes it a child of this connection, registers it with
 * DebuggerService, and starts processing, optionally after bootstrapping a preliminary page.
 * externallyDetached tears all of this down when the browser side detaches.
 */
package com.intellij.chromeConnector.extension;

import com.intellij.chromeConnector.ChromeExtensionUtil;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.Url;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.jetbrains.browserConnection.BrowserConnectionManager;
import com.jetbrains.browserConnection.WebBrowserConnectorBundle;
import com.jetbrains.debugger.wip.WipVmBootstrap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.ide.BuiltInServerManager;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.io.webSocket.WebSocketServerListenerAdapter;
import org.jetbrains.wip.WipVm;

public class ExtBackedChromeConnection extends VmConnection<JbWipVm> implements Disposable {
  private final WebBrowser browser;

  public ExtBackedChromeConnection(@NotNull WebBrowser browser) {
    this.browser = browser;
  }

  public WebBrowser getBrowser() {
    return browser;
  }

  public void open(@NotNull final Url url, @NotNull final Project project, final boolean usePreliminaryPage) {
    setState(ConnectionStatus.WAITING_FOR_CONNECTION,
             WebBrowserConnectorBundle.message("chrome.waiting.for.connection", browser.getName(), BuiltInServerManager.getInstance().getPort()),
             new ChromeExtensionUtil.ExtLinkListener(browser, project));

    // The listener has this as its parent disposable, so disposing the connection removes it. It
    // reacts only to the disconnect of the client behind the current VM, and close still runs if
    // clientDisconnected throws.
    BrowserConnectionManager.getInstance().addWebSocketServerListener(new WebSocketServerListenerAdapter() {
      @Override
      public void disconnected(@NotNull Client client) {
        if (vm != null && vm.getRemoteDebugger().client == client) {
          try {
            vm.clientDisconnected();
          }
          finally {
            close(ConnectionStatus.DISCONNECTED.getStatusText() + " (browser disconnected)", ConnectionStatus.DISCONNECTED);
          }
        }
      }
    }, this);

    // The balloon appears after 10 seconds unless the attach has been processed first, because
    // that disposes the alarm. The flag records whether a balloon was shown and must now be
    // hidden.
    final AtomicBoolean errorBalloonShown = new AtomicBoolean();
    final Alarm errorBalloonAlarm = new Alarm(this);
    errorBalloonAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        errorBalloonShown.set(true);
        ToolWindowManager.getInstance(project)
          .notifyByBalloon(ToolWindowId.DEBUG, MessageType.ERROR,
                           WebBrowserConnectorBundle.message("chrome.balloon.waiting.for.connection", browser.getName(), BuiltInServerManager.getInstance().getPort()),
                           null, new ChromeExtensionUtil.ExtLinkListener(browser, project));
      }
    }, 10 * 1000, ModalityState.NON_MODAL);

    BrowserConnectionManager.getInstance().getConnectedBrowser(browser, this)
      .doWhenDone(new Consumer<Client>() {
        @Override
        public void consume(final Client browserConnection) {
          BrowserConnectionManager.getInstance()
            .attachInspector(browserConnection, url.toExternalForm(), usePreliminaryPage)
            .doWhenDone(new Consumer<Double>() {
              @Override
              public void consume(Double tabId) {
                // The tab id arrives as a Double and is truncated to int.
                connect(browserConnection, tabId.intValue(), url, usePreliminaryPage);
              }
            })
            .doWhenRejected(new Runnable() {
              @Override
              public void run() {
                setState(ConnectionStatus.CONNECTION_FAILED, WebBrowserConnectorBundle.message("chrome.cannot.connect"), new ChromeExtensionUtil.ExtLinkListener(browser, project));
              }
            })
            .doWhenProcessed(new Runnable() {
              @Override
              public void run() {
                Disposer.dispose(errorBalloonAlarm);
                if (errorBalloonShown.get()) {
                  AppUIUtil.hideToolWindowBalloon(ToolWindowId.DEBUG, project);
                }
              }
            });
        }
      });
  }

  /**
   * The VM is a child of this connection, so disposing the connection disposes the VM and, through
   * the hook in registerConnection, its DebuggerService entry. Registration comes before
   * enableDebugger so that replies arriving for this tab can already be routed to the VM.
   */
  public void connect(@NotNull Client browserConnection, int tabId, @NotNull Url url, boolean usePreliminaryPage) {
    //noinspection ConstantConditions
    vm = new JbWipVm(this, getDebugEventListener(), new RemoteDebugger(BrowserConnectionManager.getInstance().getRpcServer(), browserConnection, tabId));
    Disposer.register(this, vm);
    DebuggerService.getInstance().registerConnection(browserConnection, tabId, vm);
    vm.enableDebugger();

    setState(ConnectionStatus.CONNECTED, "Connected to JetBrains Chrome Extension");
    if (usePreliminaryPage) {
      //noinspection ConstantConditions
      new WipVmBootstrap(vm, !browser.getName().equalsIgnoreCase("Dartium"))
        .init(url)
        .doWhenDone(new Runnable() {
          @Override
          public void run() {
            startProcessing();
          }
        });
    }
    else {
      startProcessing();
    }
  }

  public void externallyDetached() {
    // Disposing first also disposes the VM, its DebuggerService entry and the disconnect listener.
    // Only after that is the DETACHED status reported.
    Disposer.dispose(this);
    close(ConnectionStatus.DISCONNECTED.getStatusText() + " (tab was closed or Web Inspector was opened or explicitly detached via Chrome info bar)", ConnectionStatus.DETACHED);
  }
}
