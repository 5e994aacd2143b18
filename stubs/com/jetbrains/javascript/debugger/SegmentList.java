// Stand-in for the JavaScript debugger's SegmentList: ranges of offsets.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SegmentList {
  // Ranges, each with its data.
  public static class SegmentListWithData<T> {
    private final List<TextRange> ranges = new ArrayList<TextRange>();
    private final List<T> values = new ArrayList<T>();

    public void add(T data, int start, int end) {
      ranges.add(new TextRange(start, end));
      values.add(data);
    }

    // The index of the range holding the offset; -1 when none does.
    public int getRangeIndex(int offset) {
      for (int i = 0; i < ranges.size(); i++) {
        if (ranges.get(i).getStartOffset() <= offset && offset < ranges.get(i).getEndOffset()) {
          return i;
        }
      }
      return -1;
    }

    public TextRange createRange(int index) {
      return ranges.get(index);
    }

    public T getValueByIndex(int index) {
      return values.get(index);
    }

    @Nullable
    public T getValueByOffset(int offset) {
      int index = getRangeIndex(offset);
      return index == -1 ? null : values.get(index);
    }

    public void clear() {
      ranges.clear();
      values.clear();
    }
  }
}
