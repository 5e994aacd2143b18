// Stand-in for the IDE's ResolveResult: an element a reference resolves to.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface ResolveResult {
  @Nullable
  PsiElement getElement();
}
