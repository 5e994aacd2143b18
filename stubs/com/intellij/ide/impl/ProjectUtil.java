// Stand-in for the IDE's ProjectUtil: the stand-in IDE has no windows to focus.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public class ProjectUtil {
  public static void focusProjectWindow(Project project, boolean stealFocusIfAppInactive) {
  }
}
