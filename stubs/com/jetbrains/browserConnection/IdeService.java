// Stand-in for the IDE's IdeService. No project is known to serve a page yet.
package com.jetbrains.browserConnection;

import com.intellij.openapi.project.Project;
import com.intellij.util.Url;
import org.jetbrains.annotations.Nullable;

public class IdeService {
  @Nullable
  public static Project findProject(Url url) {
    return null;
  }
}
