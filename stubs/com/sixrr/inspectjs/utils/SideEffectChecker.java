// Stand-in for the JavaScript inspections' SideEffectChecker: whether evaluating an expression
// may change state. Reading a name, or a property of a side-effect free qualifier, does not;
// anything else might.
package com.sixrr.inspectjs.utils;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

public class SideEffectChecker {
  public static boolean mayHaveSideEffects(JSExpression expression) {
    if (!(expression instanceof JSReferenceExpression)) {
      return true;
    }
    JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
    return qualifier != null && mayHaveSideEffects(qualifier);
  }
}
