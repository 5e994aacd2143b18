// Stand-in for the IDE's SmartPsiElementPointer: a lasting reference to a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface SmartPsiElementPointer<E extends PsiElement> {
  @Nullable
  E getElement();

  @Nullable
  VirtualFile getVirtualFile();
}
