// Stand-in for the script debugger's CallFrameView: a frame in the views.
package org.jetbrains.debugger.frame;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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

  // The local variables (those declared before the position, where the view support knows), the
  // expressions it offers, then a group of variables for each other scope.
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
      Pair<Map<String, Boolean>, Collection<Variable>> collected = sourcePosition == null ? null : viewSupport.getVariablesAndExpressions(sourcePosition);
      VariableView.addChildren(collected == null ? local.getVariables() : withExpressions(local.getVariables(), collected), node, this, groups);
    }
  }

  // the locals not declared after the position, then the expressions, each valued in this frame
  private AsyncResult<List<Variable>> withExpressions(AsyncResult<List<Variable>> locals, final Pair<Map<String, Boolean>, Collection<Variable>> collected) {
    final AsyncResult<List<Variable>> result = new AsyncResult<List<Variable>>();
    locals.doWhenDone(new Consumer<List<Variable>>() {
      @Override
      public void consume(List<Variable> locals) {
        final List<Variable> list = new ArrayList<Variable>();
        for (Variable variable : locals) {
          if (collected.first.get(variable.getName()) != Boolean.FALSE) {
            list.add(variable);
          }
        }
        ActionCallback.Chunk chunk = new ActionCallback.Chunk();
        for (final Variable expression : collected.second) {
          list.add(expression);
          chunk.add(getEvaluateContext().evaluate(expression.getName()).doWhenDone(new Consumer<Value>() {
            @Override
            public void consume(Value value) {
              expression.setValue(value);
            }
          }));
        }
        chunk.create().doWhenProcessed(new Runnable() {
          @Override
          public void run() {
            result.setDone(list);
          }
        });
      }
    }).notifyWhenRejected(result);
    return result;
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
