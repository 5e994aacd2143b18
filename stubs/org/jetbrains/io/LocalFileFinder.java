// Stand-in for the IDE's LocalFileFinder: the local file at a path, if it exists.
package org.jetbrains.io;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class LocalFileFinder {
  @Nullable
  public static VirtualFile findFile(String path) {
    File file = new File(path);
    return file.exists() ? new LocalVirtualFile(file) : null;
  }
}
