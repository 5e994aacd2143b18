// Stand-in for the JavaScript debugger's JavaScriptSmartStepIntoHandler.
package com.jetbrains.javascript.debugger;

import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XDebugSession;

public abstract class JavaScriptSmartStepIntoHandler {
  protected final XDebugSession mySession;

  protected JavaScriptSmartStepIntoHandler(XDebugSession session) {
    mySession = session;
  }

  public abstract void startStepInto(FunctionStepIntoVariant variant);

  public interface FunctionStepIntoVariant {
    PsiElement getElement();
  }
}
