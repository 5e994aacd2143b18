// Stand-in for the IDE's ExpressionInfo: the range of an expression in a document and its text
// (for value hints, which the stand-in IDE does not show).
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

public class ExpressionInfo {
  private final String expressionText;

  /**
   * The range and display text are dropped here; the IDE's keeps both.
   */
  public ExpressionInfo(TextRange textRange, @Nullable String expressionText) {
    this.expressionText = expressionText;
  }

  public ExpressionInfo(TextRange textRange, @Nullable String expressionText, @Nullable String displayText) {
    this(textRange, expressionText);
  }

  @Nullable
  public String getExpressionText() {
    return expressionText;
  }
}
