// Stand-in for the IDE's IdeService: the stand-in IDE's one open project serves every page.
package com.jetbrains.browserConnection;

import com.intellij.openapi.project.Project;
import com.intellij.util.Url;
import org.jetbrains.annotations.Nullable;

public class IdeService {
  private static volatile Project openProject;

  public static void setOpenProject(Project project) {
    openProject = project;
  }

  @Nullable
  public static Project findProject(Url url) {
    return openProject;
  }
}
