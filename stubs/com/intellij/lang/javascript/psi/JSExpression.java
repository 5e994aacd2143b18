// Stand-in for the IDE's JSExpression: an expression in parsed JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface JSExpression extends PsiElement {
  @Nullable
  String getName();
}
