package com.jetbrains.chromium;

import com.intellij.chromeConnector.debugger.ChromeDebugProcess;
import com.intellij.chromeConnector.extension.DebuggerService;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.execution.RemoteDebuggingFileFinder;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.debugger.wip.WipRemoteVmConnection;
import com.jetbrains.debugger.wip.WipVmBootstrap;
import com.jetbrains.javascript.debugger.DebuggableFileFinderImpl;
import com.jetbrains.javascript.debugger.execution.JavaScriptProgramRunner;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.wip.WipVm;

/**
 * Debugs a page of a Chromium started with --remote-debugging-port: the page with the given URL,
 * loaded anew, else the first one listed. Nothing is started.
 */
public class ChromiumRemoteDebugConfiguration implements JavaScriptProgramRunner.DebuggableConfiguration {
  private final Project project;
  /**
   * Defaults: Chromium on the local machine at port 9222.
   */
  private String host = "127.0.0.1";
  private int port = 9222;
  private String url;

  public ChromiumRemoteDebugConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    this.project = project;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @Nullable
  public String getUrl() {
    return url;
  }

  public void setUrl(@Nullable String url) {
    this.url = url;
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor) {
        // No console and no process handler: nothing is started, the debugger only attaches.
        return new DefaultExecutionResult(null, null);
      }
    };
  }

  @NotNull
  @Override
  public ChromeDebugProcess createDebugProcess(@NotNull XDebugSession session, @NotNull RunProfileState state, @Nullable ExecutionResult result) {
    // The URL is taken as already encoded; null means the first page listed.
    final Url pageUrl = url == null ? null : Urls.newFromEncoded(url);
    final WipRemoteVmConnection connection = new WipRemoteVmConnection(pageUrl);
    // Given a URL, the page found is loaded anew once its page domain is on: Chromium answers that
    // after what was sent on connecting, breakpoints included (a navigation before would go unseen,
    // or have it take them twice). Else the page's messages are asked for as they are.
    connection.executeOnStart(new Runnable() {
      @Override
      public void run() {
        final WipVm vm = (WipVm)connection.getVm();
        if (pageUrl == null) {
          vm.enablePage();
          vm.enableNetwork();
          vm.enableConsole();
        }
        else {
          vm.enablePage().doWhenProcessed(new Runnable() {
            @Override
            public void run() {
              new WipVmBootstrap(vm).init(pageUrl);
            }
          });
        }
      }
    });
    return createDebugProcess(session, connection, new InetSocketAddress(host, port), result);
  }

  /**
   * A debug process over the connection, which is then opened at the address; the page can be
   * reloaded from its toolbar.
   */
  @NotNull
  public static ChromeDebugProcess createDebugProcess(@NotNull XDebugSession session, @NotNull WipRemoteVmConnection connection,
                                                      @NotNull InetSocketAddress address, @Nullable ExecutionResult result) {
    // File lookup uses no mappings, only the project and the connection's URL.
    ChromeDebugProcess process = new ChromeDebugProcess(session, new RemoteDebuggingFileFinder(Collections.emptyList(), new DebuggableFileFinderImpl(session.getProject(), connection.getUrl())), connection, result) {
      @Override
      public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar, @NotNull DefaultActionGroup settings) {
        super.registerAdditionalActions(leftToolbar, topToolbar);
        // Reload is put just before Resume on the left toolbar.
        leftToolbar.add(new DebuggerService.ReloadPageAction(), new Constraints(Anchor.BEFORE, "Resume"));
      }
    };
    // The connection is opened only after the process is built around it.
    connection.open(address);
    return process;
  }
}
