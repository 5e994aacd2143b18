// Stand-in for the JavaScript debugger's JavascriptDebugConfigurationType (its icon).
package com.intellij.javascript.debugger.execution;

import javax.swing.Icon;

public class JavascriptDebugConfigurationType {
  public static JavascriptDebugConfigurationType getTypeInstance() {
    return new JavascriptDebugConfigurationType();
  }

  public Icon getIcon() {
    // Always null here; the real configuration type returns its icon.
    return null;
  }
}
