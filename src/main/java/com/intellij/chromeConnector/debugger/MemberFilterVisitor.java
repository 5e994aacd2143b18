package com.intellij.chromeConnector.debugger;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xdebugger.XSourcePosition;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Variable;

final class MemberFilterVisitor {
  /**
   * Told each local variable a collector finds.
   */
  interface NameMapper {
    void map(@NotNull JSVariable variable);
  }

  /**
   * Collects over the function around the position (the file at top level): the names of its
   * variables (true: declared before the position) and the expressions to show; null without the
   * file's PSI.
   */
  @Nullable
  static Pair<Map<String, Boolean>, Collection<Variable>> collect(@NotNull Project project, @NotNull XSourcePosition position) {
    // PSI is read only under a read action; finish runs in finally, also after the early null
    // return.
    AccessToken token = ReadAction.start();
    try {
      PsiFile file = PsiManager.getInstance(project).findFile(position.getFile());
      if (file == null) {
        return null;
      }

      int offset = position.getOffset();
      // Not strict: an element that is itself a function is the host.
      PsiElement host = PsiTreeUtil.getParentOfType(file.findElementAt(offset), JSFunction.class, false);
      if (host == null) {
        // At top level the whole file is searched.
        host = file;
      }
      VariablesAndExpressionsCollector collector = new VariablesAndExpressionsCollector(offset, host, null);
      host.accept(collector);
      return Pair.create(collector.getVariableNames(), collector.getExpressions());
    }
    finally {
      token.finish();
    }
  }
}
