// Stand-in for the IDE's PsiDocumentManager: the document of a PsiFile's file.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  /**
   * One shared instance serves every project and the project argument is ignored, whereas the
   * platform keeps one manager per project.
   */
  public static PsiDocumentManager getInstance(Project project) {
    return INSTANCE;
  }

  @Nullable
  public Document getDocument(PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? null : FileDocumentManager.getInstance().getDocument(virtualFile);
  }
}
