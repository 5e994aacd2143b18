// Stand-in for the IDE's SmartPointerManager: PSI never changes here, so a pointer just holds the
// element.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) {
    return INSTANCE;
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(final E element) {
    return new SmartPsiElementPointer<E>() {
      @Nullable
      @Override
      public E getElement() {
        // Once the element is invalid this gives null for good; the platform's pointer could find
        // the element again after a reparse.
        return element.isValid() ? element : null;
      }

      @Nullable
      @Override
      public VirtualFile getVirtualFile() {
        PsiFile file = element.getContainingFile();
        return file == null ? null : file.getVirtualFile();
      }
    };
  }
}
