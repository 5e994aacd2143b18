/*
 * Runs a node-webkit app from its stored executable, input path and program parameters, using a
 * NodeWebKitProcessState as the run state. A debug run reuses
 * ChromiumRemoteDebugConfiguration.createDebugProcess over the VM connection held by the process
 * handler. The debug port comes from the run state, so createDebugProcess needs the state and
 * result produced from getState.
 */
package com.jetbrains.nodeWebKit;

import com.intellij.chromeConnector.debugger.ChromeDebugProcess;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.chromium.ChromiumRemoteDebugConfiguration;
import com.jetbrains.javascript.debugger.execution.DebuggableProcessState;
import com.jetbrains.javascript.debugger.execution.JavaScriptProgramRunner;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a node-webkit app (a directory with package.json, or a packaged app) with the node-webkit
 * executable; a debug run debugs it at the port its run state gives it.
 */
public class NodeWebKitRunConfiguration implements JavaScriptProgramRunner.DebuggableConfiguration, DebuggableProcessState.Configuration {
  private final Project project;
  private String executable;
  private String inputPath;
  private String programParameters;

  /**
   * The factory and name are not kept.
   */
  public NodeWebKitRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    this.project = project;
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public String getExecutable() {
    return executable;
  }

  public void setExecutable(String executable) {
    this.executable = executable;
  }

  @Override
  public String getInputPath() {
    return inputPath;
  }

  public void setInputPath(String inputPath) {
    this.inputPath = inputPath;
  }

  @Nullable
  public String getProgramParameters() {
    return programParameters;
  }

  public void setProgramParameters(@Nullable String programParameters) {
    this.programParameters = programParameters;
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    // Creates a new state each call; createDebugProcess later reads its debug port.
    return new NodeWebKitProcessState(this, environment);
  }

  @NotNull
  @Override
  public ChromeDebugProcess createDebugProcess(@NotNull XDebugSession session, @NotNull RunProfileState state, @Nullable ExecutionResult result) {
    //noinspection ConstantConditions
    return ChromiumRemoteDebugConfiguration.createDebugProcess(session, ((NodeWebKitProcessState.MyProcessHandler)result.getProcessHandler()).vmConnection,
                                                               new InetSocketAddress("127.0.0.1", ((NodeWebKitProcessState)state).getDebugPort()), result);
  }
}
