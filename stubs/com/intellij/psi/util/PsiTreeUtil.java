// Stand-in for the IDE's PsiTreeUtil: walks up the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class PsiTreeUtil {
  /**
   * The nearest element of the class enclosing element (element itself unless strict), not looking
   * above the file.
   */
  @Nullable
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, Class<T> aClass, boolean strict) {
    if (element != null && strict) {
      element = element.getParent();
    }
    while (element != null && !aClass.isInstance(element)) {
      element = element instanceof PsiFile ? null : element.getParent();
    }
    return aClass.cast(element);
  }
}
