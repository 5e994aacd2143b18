// Stand-in for the IDE's ASTNode: the syntax tree node under a PSI element.
package com.intellij.lang;

public interface ASTNode {
  int getStartOffset();
}
