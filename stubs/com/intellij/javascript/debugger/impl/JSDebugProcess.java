// Stand-in for the JavaScript debugger's JSDebugProcess.
package com.intellij.javascript.debugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.HasUrl;
import org.jetbrains.debugger.Script;

public interface JSDebugProcess<C> {
  boolean filesOnlyInLocalFileSystem();

  DebuggableFileFinder getFinder();

  @Nullable
  VirtualFile findFile(HasUrl script);

  // The scripts the VM has loaded.
  Iterable<Script> getScripts();
}
