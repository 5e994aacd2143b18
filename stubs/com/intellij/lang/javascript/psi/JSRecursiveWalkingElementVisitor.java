// Stand-in for the IDE's JSRecursiveWalkingElementVisitor: visits the JavaScript elements of a
// tree until stopWalking(). Trees only come from a parser, which the stand-in IDE lacks.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

public class JSRecursiveWalkingElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    if (element instanceof JSReferenceExpression) {
      visitJSReferenceExpression((JSReferenceExpression)element);
    }
  }

  public void visitJSReferenceExpression(JSReferenceExpression node) {
  }

  public void stopWalking() {
  }
}
