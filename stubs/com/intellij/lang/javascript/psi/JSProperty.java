// Stand-in for the IDE's JSProperty: an object literal property in parsed JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface JSProperty extends PsiElement {
  @Nullable
  JSExpression getValue();
}
