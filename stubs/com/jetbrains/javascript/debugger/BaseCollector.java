// Stand-in for the JavaScript debugger's BaseCollector: visits JavaScript variables and references.
package com.jetbrains.javascript.debugger;

import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;

public class BaseCollector extends JSRecursiveWalkingElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    if (element instanceof JSVariable) {
      visitJSVariable((JSVariable)element);
    }
    else {
      super.visitElement(element);
    }
  }

  public void visitJSVariable(JSVariable node) {
  }
}
