// Implementation of the ConsoleView stand-in: prints everything to System.out as it comes (error
// text too, so it stays in order) and keeps the text.
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;

public class ConsoleViewImpl implements ConsoleView {
  protected final StringBuffer text = new StringBuffer();

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (this.text) {
      this.text.append(text);
      System.out.print(text);
      System.out.flush();
    }
  }

  @Override
  public int getContentSize() {
    return text.length();
  }

  /**
   * Forgets the text (what was printed stays on System.out).
   */
  @Override
  public void clear() {
    text.setLength(0);
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        //noinspection ConstantConditions
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }
}
