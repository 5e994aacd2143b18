// Stand-in for the IDE's ProjectFileIndex: the stand-in IDE has no libraries, and its project
// content is every local file.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
  public boolean isInLibrarySource(VirtualFile file) {
    return false;
  }

  public boolean isInLibraryClasses(VirtualFile file) {
    return false;
  }

  public boolean isInContent(VirtualFile file) {
    return file.isInLocalFileSystem();
  }
}
