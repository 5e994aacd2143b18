// Stand-in for the JavaScript debugger's RemoteDebuggingFileFinder (no URL mappings).
package com.intellij.javascript.debugger.execution;

import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;

import java.util.List;

/**
 * Discards the mappings list and passes every lookup straight to the wrapped finder.
 */
public class RemoteDebuggingFileFinder implements DebuggableFileFinder {
  private final DebuggableFileFinder finder;

  public RemoteDebuggingFileFinder(List<?> mappings, DebuggableFileFinder finder) {
    this.finder = finder;
  }

  @Override
  public List<Url> getRemoteUrls(VirtualFile file) {
    return finder.getRemoteUrls(file);
  }

  @Override
  public VirtualFile findFile(Url url) {
    return finder.findFile(url);
  }
}
