// Stand-in for the IDE's FileDocumentManager: one Document per file, over the file's text as first
// read (line separators made '\n').
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final ConcurrentHashMap<VirtualFile, Document> documents = new ConcurrentHashMap<VirtualFile, Document>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /**
   * Null when the file cannot be read.
   */
  @Nullable
  public Document getDocument(VirtualFile file) {
    Document document = documents.get(file);
    if (document == null) {
      try {
        document = new DocumentImpl(VfsUtilCore.loadText(file).replace("\r\n", "\n").replace('\r', '\n'));
      }
      catch (IOException e) {
        return null;
      }
      Document old = documents.putIfAbsent(file, document);
      return old == null ? document : old;
    }
    return document;
  }

  /**
   * Documents are never edited here, so there is nothing to save.
   */
  public void saveAllDocuments() {
  }
}
