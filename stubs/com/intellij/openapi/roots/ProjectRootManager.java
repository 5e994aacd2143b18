// Stand-in for the IDE's ProjectRootManager: gives the project's file index.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

public class ProjectRootManager {
  private static final ProjectRootManager INSTANCE = new ProjectRootManager();
  private final ProjectFileIndex fileIndex = new ProjectFileIndex();

  public static ProjectRootManager getInstance(Project project) {
    // One index for every project in this stub; the IDE keeps one per project.
    return INSTANCE;
  }

  public ProjectFileIndex getFileIndex() {
    return fileIndex;
  }
}
