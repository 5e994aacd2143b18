// Stand-in for the IDE's XCompositeNode: where a container puts its children.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
  void addChildren(XValueChildrenList children, boolean last);

  void setErrorMessage(String errorMessage);

  boolean isObsolete();
}
