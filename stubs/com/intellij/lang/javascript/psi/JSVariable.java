// Stand-in for the IDE's JSVariable: a variable declaration in parsed JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface JSVariable extends PsiElement {
  @Nullable
  String getName();

  @Nullable
  JSExpression getInitializer();
}
