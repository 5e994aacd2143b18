// Stand-in for the JavaScript debugger's DebuggableProcessState: runs a program, maybe debuggable.
package com.jetbrains.javascript.debugger.execution;

import com.intellij.execution.*;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class DebuggableProcessState<C extends DebuggableProcessState.Configuration> implements RunProfileState {
  protected final C configuration;
  protected final ExecutionEnvironment environment;
  private int debugPort = -1;

  protected DebuggableProcessState(@NotNull C configuration, @NotNull ExecutionEnvironment environment) {
    this.configuration = configuration;
    this.environment = environment;
  }

  // a debug run's result has no console: the debug process makes its own
  @Override
  public ExecutionResult execute(Executor executor) throws ExecutionException {
    if (executor == Executor.DEBUG) {
      ActionCallback prepared = prepareDebug();
      prepared.waitFor(0);
      if (prepared.isRejected()) {
        throw new ExecutionException(prepared.getError());
      }
      try (ServerSocket socket = new ServerSocket(0)) {
        debugPort = socket.getLocalPort();
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(configuration.getExecutable());
    configureCommandLine(commandLine, debugPort);
    ProcessHandler processHandler = createProcessHandler(commandLine, debugPort);
    ConsoleViewImpl console = debugPort == -1 ? new ConsoleViewImpl() : null;
    if (console != null) {
      console.attachToProcess(processHandler);
    }
    return new DefaultExecutionResult(console, processHandler);
  }

  // -1 in a run without debugging
  public int getDebugPort() {
    return debugPort;
  }

  @NotNull
  protected abstract ActionCallback prepareDebug() throws ExecutionException;

  protected abstract void configureCommandLine(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException;

  protected ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException {
    return new ColoredProcessHandler(commandLine);
  }

  public String getInputPath() {
    return configuration.getInputPath();
  }

  protected void addInputPathArg(@NotNull GeneralCommandLine commandLine) {
    commandLine.addParameter(getInputPath());
  }

  public interface Configuration {
    String getExecutable();

    String getInputPath();
  }
}
