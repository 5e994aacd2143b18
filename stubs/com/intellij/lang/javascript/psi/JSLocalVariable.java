// Stand-in for the IDE's JSLocalVariable: a local variable in parsed JavaScript.
package com.intellij.lang.javascript.psi;

public interface JSLocalVariable extends JSVariable {
}
