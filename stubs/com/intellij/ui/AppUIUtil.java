// Stand-in for the IDE's AppUIUtil: runs UI work on the event dispatch thread.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

public class AppUIUtil {
  public static void invokeOnEdt(Runnable runnable) {
    invokeOnEdt(runnable, null);
  }

  public static void invokeOnEdt(Runnable runnable, @Nullable Condition expired) {
    ApplicationManager.getApplication().invokeLater(runnable, expired);
  }

  /**
   * Empty here; the IDE hides the balloon.
   */
  public static void hideToolWindowBalloon(String id, Project project) {
  }
}
