// Stand-in for the script debugger's CallFrameView: a frame in the views.
package org.jetbrains.debugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.*;

public class CallFrameView extends XStackFrame implements VariableContext {
  private final CallFrame callFrame;
  private final DebuggerViewSupport viewSupport;
  private final XSourcePosition sourcePosition;

  public CallFrameView(@NotNull CallFrame callFrame, @NotNull DebuggerViewSupport viewSupport) {
    this.callFrame = callFrame;
    this.viewSupport = viewSupport;
    Script script = callFrame.getScript();
    sourcePosition = script == null ? null : viewSupport.getProcess().getSourceInfo(callFrame.getFunctionName(), script, callFrame.getLine(), callFrame.getColumn());
  }

  @NotNull
  public CallFrame getCallFrame() {
    return callFrame;
  }

  @Override
  public String getName() {
    String name = viewSupport.getProcess().normalizeMemberName(callFrame.getFunctionName());
    return name == null || name.isEmpty() ? "(anonymous function)" : name;
  }

  @Override
  public XSourcePosition getSourcePosition() {
    return sourcePosition;
  }

  @Override
  public XDebuggerEvaluator getEvaluator() {
    return viewSupport.createEvaluator(this);
  }

  // The local variables, then a group of variables for each other scope.
  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    XValueChildrenList groups = new XValueChildrenList();
    Scope local = null;
    for (final Scope scope : callFrame.getVariableScopes()) {
      if (local == null && scope.getType() == Scope.Type.LOCAL) {
        local = scope;
        continue;
      }
      groups.add(scope.getType().name().toLowerCase(), new XValue() {
        @Override
        public void computePresentation(@NotNull XValueNode node) {
          node.setPresentation(null, "scope", "", true);
        }

        @Override
        public void computeChildren(@NotNull XCompositeNode node) {
          VariableView.addChildren(scope.getVariables(), node, CallFrameView.this, null);
        }
      });
    }
    if (local == null) {
      node.addChildren(groups, true);
    }
    else {
      VariableView.addChildren(local.getVariables(), node, this, groups);
    }
  }

  @Override
  public EvaluateContext getEvaluateContext() {
    return callFrame.getEvaluateContext();
  }

  @Override
  public boolean watchableAsEvaluationExpression() {
    return true;
  }

  @Override
  public DebuggerViewSupport getViewSupport() {
    return viewSupport;
  }
}
