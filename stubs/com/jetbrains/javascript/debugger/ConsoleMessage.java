// Stand-in for the JavaScript debugger's ConsoleMessage: a message of the page's console.
package com.jetbrains.javascript.debugger;

import com.intellij.execution.ui.ConsoleView;

public interface ConsoleMessage {
  void print(ConsoleView consoleView, ConsolePrinter printer);
}
