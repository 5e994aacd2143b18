// Stand-in for the script debugger's IndexedVariablesConsumer: takes the elements of an array-like
// object, page by page.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.Variable;

import java.util.List;

public abstract class IndexedVariablesConsumer {
  /**
   * True once nobody waits for the elements any more.
   */
  public boolean isObsolete() {
    return false;
  }

  /**
   * ranges holds pairs of first and last index of each bucket.
   */
  public abstract void consumeRanges(@NotNull int[] ranges);

  public abstract void consumeVariables(@NotNull List<Variable> variables);
}
