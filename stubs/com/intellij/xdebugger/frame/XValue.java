// Stand-in for the IDE's XValue: a value shown by the debugger; it sets its node's presentation.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
  public abstract void computePresentation(XValueNode node);
}
