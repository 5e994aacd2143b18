// Stand-in for the JavaScript debugger's DebuggableFileFinderImpl: file:// URLs and local files.
package com.jetbrains.javascript.debugger;

import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import org.jetbrains.io.LocalFileFinder;

import java.util.Collections;
import java.util.List;

public class DebuggableFileFinderImpl implements DebuggableFileFinder {
  public DebuggableFileFinderImpl(Project project, Url baseUrl) {
  }

  @Override
  public List<Url> getRemoteUrls(VirtualFile file) {
    return Collections.singletonList(file.isInLocalFileSystem() ? Urls.newLocalFileUrl(file.getPath()) : Urls.newFromEncoded(file.getUrl()));
  }

  @Override
  public VirtualFile findFile(Url url) {
    return url.isInLocalFileSystem() ? LocalFileFinder.findFile(url.getPath()) : null;
  }
}
