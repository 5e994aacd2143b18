/*
 * Walks JavaScript PSI around a host element and collects two results relative to a position
 * offset. The first is declared variable names, each flagged by whether its declaration starts
 * before the offset. The second, when the auto-expressions setting is on, is reference expressions
 * to show as debugger variables. A reference is kept only if it may have no side effects and
 * refers to no local declared inside the host at or after the offset; then it and each suitable
 * qualifier in its chain become navigable, assignable variables, deduplicated by text. Results are
 * allocated lazily, and the getters return empty collections when nothing was found.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.SmartHashSet;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.settings.XDebuggerSettingsManager;
import com.jetbrains.javascript.debugger.BaseCollector;
import com.sixrr.inspectjs.utils.SideEffectChecker;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.ValueModifier;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.values.Value;

class VariablesAndExpressionsCollector extends BaseCollector {
  /**
   * Read once from the settings at construction; later changes to the setting do not affect this
   * collector.
   */
  private final boolean collectExpression;

  @NotNull
  private final TextRange hostTextRange;
  private final PsiFile hostFile;

  private final MemberFilterVisitor.NameMapper nameMapper;

  private Map<String, Boolean> variableNames;
  private Set<String> expressionUniqueGuard;
  private List<Variable> expressions;
  private ValueModifier valueModifier;

  private final int positionOffset;

  public VariablesAndExpressionsCollector(int positionOffset, @NotNull PsiElement host, @Nullable MemberFilterVisitor.NameMapper nameMapper) {
    collectExpression = XDebuggerSettingsManager.getInstance().getDataViewSettings().isAutoExpressions();

    hostFile = host.getContainingFile();
    hostTextRange = host.getTextRange();
    this.positionOffset = positionOffset;
    this.nameMapper = nameMapper;
  }

  public void visitJSReferenceExpression(JSReferenceExpression referenceExpression) {
    if (!collectExpression || SideEffectChecker.mayHaveSideEffects(referenceExpression)) {
      return;
    }

    // The visitor walks the whole expression, and stops at the first reference to a local declared
    // in the host at or after the position, such as one defined further down.
    UnresolvedVariableVisitor unresolvedVariableVisitor = new UnresolvedVariableVisitor();
    referenceExpression.accept(unresolvedVariableVisitor);
    if (unresolvedVariableVisitor.hasUnresolvedVariables) {
      return;
    }

    JSReferenceExpression current = referenceExpression;
    // Walks the qualifier chain outward. For a.b.c it checks a.b.c, then a.b, then a. For foo().x
    // it stops after foo().x, because that qualifier is a call, not a reference.
    do {
      if (isSuitableTarget(current)) {
        // The list, the guard set and one value modifier shared by all collected variables are
        // created at the first suitable target.
        if (expressions == null) {
          expressions = new SmartList<Variable>();
          expressionUniqueGuard = new SmartHashSet<String>();
          valueModifier = new MyValueModifier();
        }

        String name = current.getText();
        // add returns false for text already seen, so a qualifier such as a that appears in
        // several expressions is kept once.
        if (expressionUniqueGuard.add(name)) {
          expressions.add(new MyNavigatableVariable(name, current, valueModifier));
        }
      }

      JSExpression qualifier = current.getQualifier();
      current = qualifier instanceof JSReferenceExpression ? (JSReferenceExpression)qualifier : null;
    }
    while (current != null);
  }

  /**
   * Accepts index proxies of the four listed kinds and any JSVariable. It also accepts JSProperty
   * targets, except those declared in the host at or after the position and those holding a named
   * function. Anything else, including an unresolved reference, is rejected.
   */
  private boolean isSuitableTarget(@NotNull JSReferenceExpression referenceExpression) {
    PsiElement target = referenceExpression.resolve();
    if (target instanceof JSNamedElementProxy) {
      switch (((JSNamedElementProxy)target).getType()) {
        case Property:
        case AttributeValue:
        case MemberVariable:
        case Definition:
          return true;
      }
    }
    else if (target instanceof JSProperty) {
      if (target.getContainingFile().equals(hostFile.getContainingFile()) && target.getTextRange().intersects(hostTextRange) &&
          target.getNode().getStartOffset() >= positionOffset) {
        return false;
      }

      JSExpression value = ((JSProperty)target).getValue();
      // An anonymous function or a non-function value passes; StringUtil.isEmpty also treats a
      // null name as empty.
      return !(value instanceof JSFunction) || StringUtil.isEmpty(value.getName());
    }
    return target instanceof JSVariable;
  }

  public void visitJSVariable(JSVariable variable) {
    String name = variable.getName();
    if (name != null) {
      if (variableNames == null) {
        variableNames = new THashMap<String, Boolean>();
      }
      // A repeated name overwrites the earlier flag, so the last visited declaration decides: with
      // position 30, visiting var x at 10 and then var x at 50 leaves false.
      variableNames.put(name, variable.getNode().getStartOffset() < positionOffset);
      if (nameMapper != null && variable instanceof JSLocalVariable) {
        nameMapper.map(variable);
      }
    }

    JSExpression initializer = variable.getInitializer();
    // The initializer is dispatched to this collector explicitly so that references inside it
    // reach visitJSReferenceExpression.
    if (initializer != null) {
      initializer.accept(this);
    }
  }

  /**
   * Returns the map of (variable name -> true if variable was declared before current position)
   */
  @NotNull
  public Map<String, Boolean> getVariableNames() {
    return variableNames == null ? Collections.<String, Boolean>emptyMap() : variableNames;
  }

  @NotNull
  public Collection<Variable> getExpressions() {
    return expressions == null ? Collections.<Variable>emptyList() : expressions;
  }

  /**
   * A variable with no value that keeps a smart pointer to its reference expression. Navigation
   * works only while that pointer still resolves to a Navigatable element.
   */
  final static class MyNavigatableVariable extends VariableImpl implements JavaScriptDebuggerViewSupport.NavigatableVariable {
    final SmartPsiElementPointer<PsiElement> elementPointer;

    public MyNavigatableVariable(@NotNull String name, @NotNull PsiElement element, @Nullable ValueModifier valueModifier) {
      super(name, null, valueModifier);

      elementPointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    }

    @Override
    public boolean hasSourcePosition() {
      return getNavigatableElement() != null;
    }

    @Nullable
    @Override
    public XSourcePosition getSourcePosition() {
      final Navigatable navigationElement = getNavigatableElement();
      if (navigationElement == null) {
        return null;
      }

      // Only getFile and createNavigatable are usable; line and offset throw, so callers must
      // navigate through the returned Navigatable.
      return new XSourcePosition() {
        @Override
        public int getLine() {
          throw new IllegalStateException();
        }

        @Override
        public int getOffset() {
          throw new IllegalStateException();
        }

        @NotNull
        @Override
        public VirtualFile getFile() {
          return elementPointer.getVirtualFile();
        }

        @NotNull
        public Navigatable createNavigatable(@NotNull Project project) {
          return navigationElement;
        }
      };
    }

    @Nullable
    private Navigatable getNavigatableElement() {
      PsiElement element = elementPointer.getElement();
      return element instanceof Navigatable ? (Navigatable)element : null;
    }
  }

  private static class MyValueModifier implements ValueModifier {
    public ActionCallback setValue(@NotNull Variable variable, String newValue, @NotNull EvaluateContext evaluateContext) {
      // Builds an assignment from the name and raw text: name a.b with text 5 gives a.b=5, and the
      // context is refreshed when evaluation succeeds.
      return evaluateContext.refreshOnDone(evaluateContext.evaluate(variable.getName() + '=' + newValue));
    }

    public ActionCallback setValue(@NotNull Variable variable, @NotNull Value newValue, @NotNull EvaluateContext evaluateContext) {
      // Here the new value is supplied as the binding for a, so name x gives the script x= a.
      return evaluateContext.refreshOnDone(evaluateContext.evaluate(variable.getName() + "= a", Collections.singletonMap("a", newValue)));
    }

    @NotNull
    @Override
    public AsyncResult<Value> evaluateGet(@NotNull Variable variable, @NotNull EvaluateContext evaluateContext) {
      throw new UnsupportedOperationException();
    }
  }

  private class UnresolvedVariableVisitor extends JSRecursiveWalkingElementVisitor {
    private boolean hasUnresolvedVariables;

    @Override
    public void visitJSReferenceExpression(final JSReferenceExpression referenceExpression) {
      if (hasUnresolvedVariables) {
        return;
      }

      // Every resolve candidate is checked, so a single matching candidate is enough to reject the
      // whole expression.
      for (ResolveResult result: referenceExpression.multiResolve(false)) {
        PsiElement target = result.getElement();

        if (target instanceof JSLocalVariable && hostFile.equals(target.getContainingFile()) && hostTextRange.contains(target.getTextRange()) &&
            target.getNode().getStartOffset() >= positionOffset) {
          hasUnresolvedVariables = true;
          stopWalking();
          return;
        }
      }

      super.visitJSReferenceExpression(referenceExpression);
    }
  }
}
