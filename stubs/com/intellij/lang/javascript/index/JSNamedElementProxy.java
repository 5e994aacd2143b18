// Stand-in for the IDE's JSNamedElementProxy: an index entry standing for a named JavaScript
// element.
package com.intellij.lang.javascript.index;

import com.intellij.psi.PsiElement;

public interface JSNamedElementProxy extends PsiElement {
  PsiElement getElement();

  NamedItemType getType();

  enum NamedItemType {
    Property, AttributeValue, MemberVariable, Definition
  }
}
