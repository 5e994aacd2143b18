// Stand-in for the IDE's LanguageConsoleBuilder: builds a LanguageConsoleImpl.
package com.intellij.execution.console;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.PairFunction;
import org.jetbrains.annotations.Nullable;

public class LanguageConsoleBuilder {
  private Condition<LanguageConsoleImpl> executionEnabled;
  private BaseConsoleExecuteActionHandler executeActionHandler;
  private PairFunction<VirtualFile, Project, PsiFile> psiFileFactory;

  public LanguageConsoleBuilder executionEnabled(Condition<LanguageConsoleImpl> condition) {
    executionEnabled = condition;
    return this;
  }

  /**
   * historyType is dropped; the IDE's builder uses it to keep command history.
   */
  public LanguageConsoleBuilder initActions(BaseConsoleExecuteActionHandler executeActionHandler, String historyType) {
    this.executeActionHandler = executeActionHandler;
    return this;
  }

  /**
   * Ignores the provider; the IDE's builder uses it for the gutter.
   */
  public LanguageConsoleBuilder gutterContentProvider(@Nullable GutterContentProvider provider) {
    return this;
  }

  public LanguageConsoleBuilder psiFileFactory(PairFunction<VirtualFile, Project, PsiFile> factory) {
    psiFileFactory = factory;
    return this;
  }

  public LanguageConsoleBuilder processInputStateKey(@Nullable String key) {
    return this;
  }

  public LanguageConsoleView build(Project project, Language language) {
    PsiFile file = psiFileFactory == null ? null : psiFileFactory.fun(new LightVirtualFile("console", ""), project);
    return new LanguageConsoleImpl(file, executeActionHandler, executionEnabled);
  }
}
