// Stand-in for the script debugger's VariableContext: where variables are shown and evaluated.
package org.jetbrains.debugger;


public interface VariableContext {
  EvaluateContext getEvaluateContext();

  // Whether the names of its variables are expressions that give them.
  boolean watchableAsEvaluationExpression();

  DebuggerViewSupport getViewSupport();
}
