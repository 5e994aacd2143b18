// Stand-in for the IDE's XValueContainer: something with child values (a frame or a value).
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
  public void computeChildren(XCompositeNode node) {
    node.addChildren(new XValueChildrenList(), true);
  }
}
