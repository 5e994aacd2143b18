/*
 * Connects a V8 debug process to the debugger UI. It builds the suspend context and evaluator
 * views, presents objects, and collects the variables and expressions around a source position.
 * computeObjectPresentation first asks computeObjectSpecificPresentation, which declines here, and
 * otherwise shows the class name with the object's description. A subclass can return true and
 * build a brace list with doSetObjectPresentation from the properties named in PROPERTIES_TO_SHOW.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.debugger.frame.ChromeSuspendContext;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.values.ObjectValue;

/**
 * Shows a V8 debug process's stops, frames and values; an object is shown by its description
 * unless a subclass shows it from some of its properties.
 */
public class JavaScriptDebuggerViewSupport implements DebuggerViewSupport {
  /**
   * Property names passed to a subclass that shows an object from some of its properties.
   */
  private static final List<String> PROPERTIES_TO_SHOW = Arrays.asList("location", "name");

  private final V8DebugProcess<?> process;

  public JavaScriptDebuggerViewSupport(@NotNull V8DebugProcess<?> process) {
    this.process = process;
  }

  @NotNull
  public static V8DebugProcess<?> getDebugProcess(@NotNull VariableContext context) {
    // Assumes the context's view support is this class; any other kind throws ClassCastException.
    return ((JavaScriptDebuggerViewSupport)context.getViewSupport()).process;
  }

  @NotNull
  @Override
  public V8DebugProcess<?> getProcess() {
    return process;
  }

  @NotNull
  @Override
  public XSuspendContext createSuspendContext(@NotNull SuspendContext context, @Nullable Script script) {
    // Each stop gets its own context view, which takes the marker ids when it is built.
    return new ChromeSuspendContext(this, context, script);
  }

  @NotNull
  @Override
  public XDebuggerEvaluator createEvaluator(@NotNull VariableContext context) {
    return new ChromeEvaluator(context);
  }

  @Override
  public void computeObjectPresentation(@NotNull ObjectValue value, @NotNull Variable variable, @NotNull VariableContext context, @NotNull XValueNode node, @NotNull Icon icon) {
    // A true return means the subclass has handled the node, so the default presentation is not
    // set over it.
    if (!computeObjectSpecificPresentation(value, variable, context, node, icon, PROPERTIES_TO_SHOW)) {
      node.setPresentation(icon, value.getClassName(), VariableView.getObjectValueDescription(value), true);
    }
  }

  @Nullable
  @Override
  public Pair<Map<String, Boolean>, Collection<Variable>> getVariablesAndExpressions(@NotNull XSourcePosition position) {
    // Null when the position's file has no PSI.
    return MemberFilterVisitor.collect(process.getSession().getProject(), position);
  }

  /**
   * False to show the object by its description; true when the node's presentation is (or will be) set.
   */
  protected boolean computeObjectSpecificPresentation(@NotNull ObjectValue value, @NotNull Variable variable, @NotNull VariableContext context,
                                                      @NotNull XValueNode node, @NotNull Icon icon, @NotNull List<String> propertiesToShow) {
    // The default never handles the object, so the description is shown.
    return false;
  }

  protected static void doSetObjectPresentation(@NotNull XValueNode node, @NotNull List<Variable> properties, @NotNull ObjectValue value, @NotNull Icon icon) {
    // Builds {a: 1, b: x}. A separator goes before every property but the first, detected while
    // the builder holds only the brace; an empty list gives {}.
    StringBuilder builder = new StringBuilder("{");
    for (Variable property : properties) {
      builder.append(builder.length() == 1 ? "" : ", ").append(property.getName()).append(": ").append(property.getValue().getValueString());
    }
    node.setPresentation(icon, value.getClassName(), builder.append('}').toString(), true);
  }

  /**
   * A variable that is shown with the place it comes from.
   */
  public interface NavigatableVariable {
    boolean hasSourcePosition();

    @Nullable
    XSourcePosition getSourcePosition();
  }
}
