package com.intellij.chromeConnector.debugger;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The input of the debugger's console: a JavaScript expression in the context of the current
 * position.
 */
class JavaScriptConsolePsiFile extends JSExpressionCodeFragmentImpl {
  private final JavaScriptDebuggerConsoleExecuteActionHandler handler;

  JavaScriptConsolePsiFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull JavaScriptDebuggerConsoleExecuteActionHandler handler) {
    super(project, file);
    this.handler = handler;
  }

  /**
   * The frame's names (filled once a var is declared in it from the console), then the page's.
   */
  @NotNull
  @Override
  public List<LookupItem> getVariants() {
    // A new list, so the handler's own lists are left as they are; the frame's names come first,
    // and a name in both is offered twice.
    List<LookupItem> variants = new ArrayList<LookupItem>(handler.localVariables.lookupElements);
    variants.addAll(handler.globalVariables.lookupElements);
    return variants;
  }
}
