// Stand-in for the IDE's PsiManager: with no parser, no file has a PsiFile.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  @Nullable
  public PsiFile findFile(VirtualFile file) {
    return null;
  }
}
