// Stand-in for the script debugger's DebuggerViewSupport: how stops, frames and values are shown.
package org.jetbrains.debugger;

import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueNode;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.ObjectValue;

import javax.swing.Icon;
import java.util.Collection;
import java.util.Map;

public interface DebuggerViewSupport {
  DebugProcessImpl<?> getProcess();

  @Nullable
  default Vm getVm() {
    return getProcess().getVm();
  }

  XSuspendContext createSuspendContext(SuspendContext context, Script script);

  XDebuggerEvaluator createEvaluator(VariableContext context);

  void computeObjectPresentation(ObjectValue value, Variable variable, VariableContext context, XValueNode node, Icon icon);

  /**
   * Around a frame's position: the names of the variables declared there (true: before it) and the
   * expressions to show after its locals; null without the file's PSI.
   */
  @Nullable
  Pair<Map<String, Boolean>, Collection<Variable>> getVariablesAndExpressions(XSourcePosition position);
}
