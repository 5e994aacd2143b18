// Stand-in for the JavaScript debugger's JavaScriptDebuggerEvaluator (no PSI: no expressions).
package com.jetbrains.javascript.debugger;

import com.intellij.javascript.JSDebuggerSupportUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptDebuggerEvaluator extends XDebuggerEvaluator {
  protected abstract JSDebuggerSupportUtils.Helper getElementCondition();

  @Nullable
  public ExpressionInfo getExpressionInfoAtOffset(Project project, Document document, int offset, boolean sideEffectsAllowed) {
    // Always null in this stub; the IDE's evaluator finds the expression at the offset.
    return null;
  }
}
