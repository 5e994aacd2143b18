// Stand-in for the IDE's Editor: a view of a document.
package com.intellij.openapi.editor;

public interface Editor {
  Document getDocument();
}
