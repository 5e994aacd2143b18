// Stand-in for the IDE's PsiElementVisitor: visits PSI elements.
package com.intellij.psi;

public abstract class PsiElementVisitor {
  public void visitElement(PsiElement element) {
  }
}
