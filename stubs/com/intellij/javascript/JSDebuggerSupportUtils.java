// Stand-in for the IDE's JSDebuggerSupportUtils: what the debugger asks of a language's PSI to
// find the expression under the caret. JS_HELPER serves JavaScript (unparsed here: no ranges).
package com.intellij.javascript;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import org.jetbrains.annotations.Nullable;

/**
 * JS_HELPER claims each element whose language maps to the JavaScript file type, yet gives no
 * named-element range and no evaluation expression.
 */
public class JSDebuggerSupportUtils {
  public static final Helper JS_HELPER = new Helper() {
    @Nullable
    @Override
    public TextRange getRangeForNamedElement(PsiElement element, @Nullable PsiElement selectedElement, int offset) {
      return null;
    }

    @Override
    public boolean isMy(PsiElement element) {
      return element.getLanguage().getAssociatedFileType() == JavaScriptFileType.INSTANCE;
    }

    @Nullable
    @Override
    public ExpressionInfo getEvaluationExpression(PsiElement element, Document document, Project project) {
      return null;
    }
  };

  public abstract static class Helper {
    @Nullable
    public abstract TextRange getRangeForNamedElement(PsiElement element, @Nullable PsiElement selectedElement, int offset);

    public abstract boolean isMy(PsiElement element);

    @Nullable
    public abstract ExpressionInfo getEvaluationExpression(PsiElement element, Document document, Project project);
  }
}
