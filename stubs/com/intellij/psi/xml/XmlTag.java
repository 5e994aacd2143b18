// Stand-in for the IDE's XmlTag: a tag of parsed HTML or XML.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface XmlTag extends PsiElement {
  String getName();

  @Nullable
  PsiElement getAttribute(String name);
}
