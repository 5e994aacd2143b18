// Stand-in for the IDE's JSFunction: a function in parsed JavaScript.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSFunction extends PsiElement {
}
