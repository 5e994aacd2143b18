// Stand-in for the IDE's Document: text with lines counted from 0 ('\n' separated).
// DocumentImpl is the implementation.
package com.intellij.openapi.editor;

public interface Document {
  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  CharSequence getImmutableCharSequence();
}
