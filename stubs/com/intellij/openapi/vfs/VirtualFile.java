// Stand-in for the IDE's VirtualFile: a file as the IDE sees it. Implementations: LocalVirtualFile
// (a local file), LightVirtualFile (text in memory), HttpVirtualFile (a remote URL).
package com.intellij.openapi.vfs;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract String getPath();

  public abstract String getUrl();

  public abstract byte[] contentsToByteArray() throws IOException;

  @Nullable
  public VirtualFile getParent() {
    return null;
  }

  @Nullable
  public VirtualFile findChild(String name) {
    return null;
  }

  public boolean isValid() {
    return true;
  }

  @Nullable
  public VirtualFile getCanonicalFile() {
    return this;
  }

  public boolean isInLocalFileSystem() {
    return false;
  }

  /**
   * By the name's extension.
   */
  public FileType getFileType() {
    // Only .js is known here, unlike the IDE's file type registry.
    return getName().toLowerCase().endsWith(".js") ? JavaScriptFileType.INSTANCE : FileType.UNKNOWN;
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
