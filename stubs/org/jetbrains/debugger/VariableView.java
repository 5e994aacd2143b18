// Stand-in for the script debugger's VariableView: a variable in the views; children: its properties.
package org.jetbrains.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.xdebugger.frame.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.*;

import javax.swing.Icon;
import java.util.List;

public class VariableView extends XValue implements VariableContext {
  private final Variable variable;
  private final VariableContext context;

  public VariableView(@NotNull Variable variable, @NotNull VariableContext context) {
    this.variable = variable;
    this.context = context;
  }

  @NotNull
  public static String getObjectValueDescription(@NotNull ObjectValue value) {
    String description = value.getValueString();
    return description == null ? String.valueOf(value.getClassName()) : description;
  }

  /**
   * The value argument is ignored and every value gets the same icon here, whereas the script
   * debugger's VariableView chooses the icon by the value's type.
   */
  public static Icon getIcon(Value value) {
    return AllIcons.Debugger.Value;
  }

  @Nullable
  public static String getClassName(@NotNull ObjectValue value) {
    return value.getClassName();
  }

  // gives the node the variables, then more (the last children) if any
  public static void addChildren(AsyncResult<List<Variable>> variables, final XCompositeNode node, final VariableContext context,
                                 @Nullable final XValueChildrenList more) {
    variables.doWhenDone(new Consumer<List<Variable>>() {
      @Override
      public void consume(List<Variable> variables) {
        XValueChildrenList list = new XValueChildrenList();
        for (Variable variable : variables) {
          list.add(variable.getName(), new VariableView(variable, context));
        }
        node.addChildren(list, more == null);
        if (more != null) {
          node.addChildren(more, true);
        }
      }
    }).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        node.setErrorMessage(error);
      }
    });
  }

  @Override
  public void computePresentation(@NotNull XValueNode node) {
    Value value = variable.getValue();
    if (value instanceof ObjectValue) {
      context.getViewSupport().computeObjectPresentation((ObjectValue)value, variable, context, node, getIcon(value));
    }
    else if (value == null) {
      // an accessor property, not called
      node.setPresentation(null, null, "(...)", false);
    }
    else {
      String text = value.getValueString();
      node.setPresentation(getIcon(value), value.getType().name().toLowerCase(), value.getType() == ValueType.STRING ? '"' + text + '"' : text, false);
    }
  }

  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    if (variable.getValue() instanceof ObjectValue) {
      addChildren(((ObjectValue)variable.getValue()).getProperties(), node, this, null);
    }
    else {
      super.computeChildren(node);
    }
  }

  public Value getValue() {
    return variable.getValue();
  }

  // the variable's name, or its parent's expression and its name
  @Nullable
  public String getEvaluationExpression() {
    if (!context.watchableAsEvaluationExpression()) {
      return null;
    }
    if (!(context instanceof VariableView)) {
      return variable.getName();
    }
    StringBuilder builder = new StringBuilder(((VariableView)context).getEvaluationExpression());
    ValueModifierUtil.appendName(builder, variable.getName(), false);
    return builder.toString();
  }

  @Override
  public EvaluateContext getEvaluateContext() {
    return context.getEvaluateContext();
  }

  @Override
  public boolean watchableAsEvaluationExpression() {
    return context.watchableAsEvaluationExpression();
  }

  @Override
  public DebuggerViewSupport getViewSupport() {
    return context.getViewSupport();
  }
}
