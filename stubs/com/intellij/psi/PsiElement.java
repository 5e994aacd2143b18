// Stand-in for the IDE's PsiElement: a node of a parsed file. The stand-in IDE has no parser.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

public interface PsiElement {
  boolean isValid();

  PsiFile getContainingFile();

  ASTNode getNode();

  @Nullable
  PsiElement getParent();

  PsiElement[] getChildren();

  Language getLanguage();

  int getTextOffset();

  int getTextLength();

  TextRange getTextRange();

  Project getProject();

  String getText();

  void accept(PsiElementVisitor visitor);
}
