// Stand-in for the IDE's LanguageConsoleView: a console with an input line (a REPL).
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;

public interface LanguageConsoleView extends ConsoleView {
  LanguageConsoleImpl getConsole();
}
