// Stand-in for the JavaScript debugger's DebuggableFileFinder: maps VM URLs and files.
package com.intellij.javascript.debugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface DebuggableFileFinder {
  // The URLs the file has in the VM.
  List<Url> getRemoteUrls(VirtualFile file);

  @Nullable
  VirtualFile findFile(Url url);
}
