// Stand-in for the IDE's ColoredProcessHandler: runs a command line as an OS process and hands
// its output, line by line, to coloredTextAvailable with the stream's key.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ColoredProcessHandler extends ProcessHandler {
  private final Process process;

  public ColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    process = commandLine.createProcess();
  }

  @Override
  public void startNotify() {
    final Thread out = pump(process.getInputStream(), ProcessOutputTypes.STDOUT);
    final Thread err = pump(process.getErrorStream(), ProcessOutputTypes.STDERR);
    start(new Runnable() {
      @Override
      public void run() {
        try {
          int exitCode = process.waitFor();
          out.join();
          err.join();
          notifyProcessTerminated(exitCode);
        }
        catch (InterruptedException ignored) {
        }
      }
    });
  }

  private Thread pump(final InputStream stream, final Key type) {
    return start(new Runnable() {
      @Override
      public void run() {
        // Reads UTF-8 line by line; the IDE's handler reads raw chunks in the command line's
        // charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            coloredTextAvailable(line + "\n", type);
          }
        }
        catch (IOException ignored) {
        }
      }
    });
  }

  private static Thread start(Runnable runnable) {
    Thread thread = new Thread(runnable, "process output");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /**
   * No ANSI escape decoding happens here; the IDE's handler splits colored output into attributed
   * pieces before this call.
   */
  public void coloredTextAvailable(String text, Key attributes) {
    notifyTextAvailable(text, attributes);
  }

  @Override
  public void destroyProcess() {
    notifyProcessWillTerminate(true);
    process.destroy();
  }
}
