// Stand-in for the IDE's FileViewProvider: the text a PsiFile is parsed from.
package com.intellij.psi;

public interface FileViewProvider {
  CharSequence getContents();
}
