// Stand-in for the IDE's JSParameter: a function parameter in parsed JavaScript.
package com.intellij.lang.javascript.psi;

public interface JSParameter extends JSVariable {
}
