// Stand-in for the IDE platform's TextRange: a range of text offsets, start inclusive, end
// exclusive.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class TextRange {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);

  private final int startOffset;
  private final int endOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset) {
      throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
    }
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  /**
   * Ranges that only touch count as intersecting.
   */
  public boolean intersects(@NotNull TextRange range) {
    return startOffset <= range.endOffset && range.startOffset <= endOffset;
  }

  public boolean contains(@NotNull TextRange range) {
    return startOffset <= range.startOffset && range.endOffset <= endOffset;
  }
}
