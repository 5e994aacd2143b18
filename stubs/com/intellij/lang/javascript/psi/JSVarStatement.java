// Stand-in for the IDE's JSVarStatement: a var statement in parsed JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSVarStatement extends PsiElement {
}
