// Stand-in for the JavaScript debugger's runner: runs or debugs a configuration.
package com.jetbrains.javascript.debugger.execution;

import com.intellij.execution.*;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.xdebugger.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptProgramRunner {
  // the process's output starts once the session has its console
  public static ExecutionResult run(@NotNull final RunConfiguration configuration, @NotNull Executor executor) throws ExecutionException {
    final RunProfileState state = configuration.getState(executor, new ExecutionEnvironment(configuration.getProject()));
    final ExecutionResult result = state.execute(executor);
    if (executor == Executor.DEBUG) {
      XDebuggerManager.getInstance(configuration.getProject()).startSessionAndShowTab("", null, null, false, new XDebugProcessStarter() {
        @Override
        public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
          return ((DebuggableConfiguration)configuration).createDebugProcess(session, state, result);
        }
      });
    }
    if (result.getProcessHandler() != null) {
      result.getProcessHandler().startNotify();
    }
    return result;
  }

  public interface DebuggableConfiguration extends RunConfiguration {
    @NotNull
    XDebugProcess createDebugProcess(@NotNull XDebugSession session, @NotNull RunProfileState state, @Nullable ExecutionResult result) throws ExecutionException;
  }
}
