// Stand-in for the IDE's PsiFile: the parsed form of a file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface PsiFile extends PsiElement {
  @Nullable
  VirtualFile getVirtualFile();

  @Nullable
  PsiElement findElementAt(int offset);

  FileViewProvider getViewProvider();
}
