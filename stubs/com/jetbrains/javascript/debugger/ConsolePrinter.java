// Stand-in for the JavaScript debugger's ConsolePrinter: prints page console messages.
package com.jetbrains.javascript.debugger;

import com.intellij.execution.console.GutterContentProvider;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebugProcessImpl;

public class ConsolePrinter extends GutterContentProvider {
  public static final Key<Object> CONSOLE_INFO_KEY = Key.create("JS_CONSOLE_INFO");

  private final DebugProcessImpl<?> debugProcess;
  private int group;
  private int nextGroup;
  private int indent;
  private boolean lineStart = true;

  public ConsolePrinter(@NotNull DebugProcessImpl<?> debugProcess, boolean lineRelationshipComputable) {
    this.debugProcess = debugProcess;
  }

  @NotNull
  public DebugProcessImpl<?> getDebugProcess() {
    return debugProcess;
  }

  private ConsoleView getConsole() {
    return debugProcess.getSession().getConsoleView();
  }

  public synchronized void add(@NotNull ConsoleMessage message) {
    message.print(getConsole(), this);
  }

  public void append(@NotNull String text) {
    append(text, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  public void appendError(@NotNull String text) {
    append(text, ConsoleViewContentType.ERROR_OUTPUT);
  }

  public void append(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    if (lineStart) {
      lineStart = false;
      getConsole().print("  ".repeat(group), contentType);
    }
    getConsole().print(text, contentType);
  }

  // Lines are counted from 0; -1 when not known.
  public void addFileLink(@NotNull String url, int line, int column, @Nullable String functionName, boolean navigatable) {
    append(" " + url + (line < 0 ? "" : ":" + (line + 1)));
  }

  public void printFileLink(@Nullable String scriptId, @NotNull String url, int line, int column, @Nullable String functionName) {
    append(url + ":" + (line + 1));
  }

  public void printBrowserLink(@NotNull String url) {
    appendError(url);
  }

  public void groupStart() {
    nextGroup++;
  }

  public void groupEnd() {
    group = nextGroup = Math.max(0, nextGroup - 1);
  }

  public void indentIn() {
    indent++;
  }

  public void indentOut() {
    indent--;
  }

  public void printIndent() {
    append("\t".repeat(indent));
  }

  public void newLine() {
    getConsole().print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
    lineStart = true;
    group = nextGroup;
  }

  public void updateRepeatCount(int count) {
    append("(repeated " + count + " times)");
    newLine();
  }

  public synchronized void clear() {
    getConsole().clear();
    group = nextGroup = 0;
    lineStart = true;
    debugProcess.consoleCleared();
  }
}
