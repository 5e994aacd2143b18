// Implementation of the Document stand-in over a text that may grow (a console's); lines are
// found by scanning.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

public class DocumentImpl implements Document {
  private final CharSequence text;

  public DocumentImpl(CharSequence text) {
    this.text = text;
  }

  @Override
  public int getLineCount() {
    return getLineNumber(text.length()) + 1;
  }

  @Override
  public int getLineNumber(int offset) {
    int line = 0;
    // Scans for '\n' on every call, where the IDE's DocumentImpl keeps a line index.
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = getLineEndOffset(offset, text.length()) + 1;
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    return getLineEndOffset(getLineStartOffset(line), text.length());
  }

  private int getLineEndOffset(int start, int length) {
    int end = start;
    while (end < length && text.charAt(end) != '\n') {
      end++;
    }
    return end;
  }

  @Override
  public CharSequence getImmutableCharSequence() {
    return text.toString();
  }
}
