// Stand-in for the IDE's PsiManager: with no parser, a file has a PsiFile only when one built for
// it was handed in.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<VirtualFile, PsiFile>();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  @Nullable
  public PsiFile findFile(VirtualFile file) {
    return files.get(file);
  }

  /**
   * What a parser would give: the file's PSI (none when null).
   */
  public void setPsiFile(VirtualFile file, @Nullable PsiFile psiFile) {
    if (psiFile == null) {
      files.remove(file);
    }
    else {
      files.put(file, psiFile);
    }
  }
}
