// Implementation of the XSourcePosition stand-in: a line (from 0) of a file; the offset is the
// line's start in the file's document, -1 when the file has no such line.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.xdebugger.XSourcePosition;

public class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile file;
  private final int line;

  public XSourcePositionImpl(VirtualFile file, int line) {
    this.file = file;
    this.line = line;
  }

  @Override
  public int getLine() {
    return line;
  }

  @Override
  public int getOffset() {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    return document == null || line >= document.getLineCount() ? -1 : document.getLineStartOffset(line);
  }

  @Override
  public VirtualFile getFile() {
    return file;
  }

  @Override
  public Navigatable createNavigatable(Project project) {
    // Does nothing here; the IDE's opens the file at this position.
    return new Navigatable() {
    };
  }

}
