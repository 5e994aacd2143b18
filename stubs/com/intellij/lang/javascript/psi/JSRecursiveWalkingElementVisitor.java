// Stand-in for the IDE's JSRecursiveWalkingElementVisitor: visits the JavaScript elements of a
// tree, depth first, until stopWalking(). Trees only come from a parser, which the stand-in IDE
// lacks, or from whoever builds them.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

public class JSRecursiveWalkingElementVisitor extends PsiElementVisitor {
  private boolean stopped;

  @Override
  public void visitElement(PsiElement element) {
    // Dispatches only reference expressions, unlike the real visitor.
    if (element instanceof JSReferenceExpression) {
      visitJSReferenceExpression((JSReferenceExpression)element);
    }
    else {
      visitChildren(element);
    }
  }

  public void visitJSReferenceExpression(JSReferenceExpression node) {
    visitChildren(node);
  }

  private void visitChildren(PsiElement element) {
    for (PsiElement child : element.getChildren()) {
      if (stopped) {
        return;
      }
      child.accept(this);
    }
  }

  public void stopWalking() {
    stopped = true;
  }
}
