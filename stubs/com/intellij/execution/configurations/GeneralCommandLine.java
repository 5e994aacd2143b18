// Stand-in for the IDE's GeneralCommandLine: an executable with its parameters and working
// directory, started as an OS process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private String exePath;
  private File workDirectory;
  private final List<String> parameters = new ArrayList<String>();

  public void setExePath(String exePath) {
    this.exePath = exePath;
  }

  public void setWorkDirectory(@Nullable String path) {
    workDirectory = path == null ? null : new File(path);
  }

  public void addParameter(String parameter) {
    parameters.add(parameter);
  }

  public void addParameters(List<String> parameters) {
    this.parameters.addAll(parameters);
  }

  public Process createProcess() throws ExecutionException {
    if (exePath == null) {
      throw new ExecutionException("No executable");
    }
    List<String> command = new ArrayList<String>();
    command.add(exePath);
    command.addAll(parameters);
    try {
      // This stub does not check that the working directory exists; the IDE's GeneralCommandLine
      // throws an ExecutionException first.
      return new ProcessBuilder(command).directory(workDirectory).start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }
}
