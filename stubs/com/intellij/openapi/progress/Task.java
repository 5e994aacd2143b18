// Stand-in for the IDE's Task: work run by ProgressManager, then onSuccess or onCancel.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public abstract class Task {
  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() {
  }

  public void onCancel() {
  }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(@Nullable Project project, String title) {
    }
  }
}
