// Stand-in for the IDE's AttachmentFactory: attaches a file's text to an error report.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

public class AttachmentFactory {
  public static Attachment createAttachment(VirtualFile file) {
    String text;
    try {
      text = VfsUtilCore.loadText(file);
    }
    catch (IOException e) {
      text = "Cannot read: " + e.getMessage();
    }
    return new Attachment(file.getPath(), text);
  }
}
