// Stand-in for the IDE's JSReferenceExpression: a name, maybe qualified (a.b), in parsed
// JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.Nullable;

public interface JSReferenceExpression extends JSExpression {
  @Nullable
  JSExpression getQualifier();

  @Nullable
  PsiElement resolve();

  ResolveResult[] multiResolve(boolean incompleteCode);
}
