// Stand-in for the IDE's ConsoleView: a text console. ConsoleViewImpl is the implementation.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public interface ConsoleView extends ExecutionConsole {
  void print(String text, ConsoleViewContentType contentType);

  /**
   * The length of all text printed so far.
   */
  int getContentSize();

  /**
   * Prints the process's output from now on.
   */
  void attachToProcess(ProcessHandler processHandler);

  void clear();
}
