// Stand-in for the script debugger's PsiVisitors.
package org.jetbrains.debugger;

import com.intellij.psi.PsiElementVisitor;

public class PsiVisitors {
  // Walks a PSI tree until stopWalking(); unparsed trees have no children to walk.
  public abstract static class FilteringPsiRecursiveElementWalkingVisitor extends PsiElementVisitor {
    /**
     * Does nothing in this stub, which walks no tree; the script debugger's class stops its
     * recursive walk here.
     */
    public void stopWalking() {
    }
  }
}
