// Stand-in for the IDE's BaseConsoleExecuteActionHandler: runs what is typed into a console.
package com.intellij.execution.console;

public abstract class BaseConsoleExecuteActionHandler {
  /**
   * Ignores preserveMarkup; the IDE's handler applies it to history text.
   */
  public BaseConsoleExecuteActionHandler(boolean preserveMarkup) {
  }

  public boolean isEmptyCommandExecutionAllowed() {
    return true;
  }

  protected void beforeExecution(LanguageConsoleImpl console) {
  }

  protected abstract void execute(String text, LanguageConsoleView console);

  void runExecuteAction(LanguageConsoleImpl console, String text) {
    if (!text.isEmpty() || isEmptyCommandExecutionAllowed()) {
      beforeExecution(console);
      execute(text, console);
    }
  }
}
