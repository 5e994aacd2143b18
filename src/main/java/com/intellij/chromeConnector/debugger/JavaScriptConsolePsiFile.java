package com.intellij.chromeConnector.debugger;

import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * The input of the debugger's console: a JavaScript expression in the context of the current
 * position.
 */
class JavaScriptConsolePsiFile extends JSExpressionCodeFragmentImpl {
  JavaScriptConsolePsiFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull JavaScriptDebuggerConsoleExecuteActionHandler handler) {
    super(project, file);
  }
}
