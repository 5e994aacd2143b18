// Stand-in for the IDE's LanguageConsoleImpl, and the LanguageConsoleView implementation: a
// printing console whose input comes from execute(text), as if typed into its input line.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class LanguageConsoleImpl extends ConsoleViewImpl implements LanguageConsoleView {
  private final PsiFile file;
  private final BaseConsoleExecuteActionHandler executeActionHandler;
  private final Condition<LanguageConsoleImpl> executionEnabled;
  private final Document historyDocument = new DocumentImpl(text);
  private volatile boolean consoleEditorEnabled = true;

  LanguageConsoleImpl(@Nullable PsiFile file, @Nullable BaseConsoleExecuteActionHandler executeActionHandler, @Nullable Condition<LanguageConsoleImpl> executionEnabled) {
    this.file = file;
    this.executeActionHandler = executeActionHandler;
    this.executionEnabled = executionEnabled;
  }

  @Override
  public LanguageConsoleImpl getConsole() {
    return this;
  }

  public void setConsoleEditorEnabled(boolean enabled) {
    consoleEditorEnabled = enabled;
  }

  /**
   * The printed text.
   */
  public Editor getHistoryViewer() {
    return new Editor() {
      @Override
      public Document getDocument() {
        return historyDocument;
      }
    };
  }

  /**
   * The input line's file (made by the builder's psiFileFactory).
   */
  public PsiFile getFile() {
    return file;
  }

  /**
   * Runs the text through the execute action handler; false when the console takes no input now.
   */
  public boolean execute(String text) {
    // Disabling the editor refuses input here, whereas the IDE's console editor then becomes
    // read-only.
    if (!consoleEditorEnabled || executeActionHandler == null || (executionEnabled != null && !executionEnabled.value(this))) {
      return false;
    }
    executeActionHandler.runExecuteAction(this, text);
    return true;
  }
}
