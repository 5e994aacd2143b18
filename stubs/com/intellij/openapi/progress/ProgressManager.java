// Stand-in for the IDE's ProgressManager: runs a task on a background thread, then its onSuccess
// (onCancel when run threw) on the event dispatch thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public void run(final Task task) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        boolean success = false;
        try {
          task.run(new ProgressIndicator());
          success = true;
        }
        catch (Throwable e) {
          Logger.getInstance(ProgressManager.class).error(e);
        }
        final boolean finalSuccess = success;
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            if (finalSuccess) {
              task.onSuccess();
            }
            else {
              // A run that threw reaches onCancel in this stub; the IDE calls onThrowable for it,
              // and onCancel only on cancellation.
              task.onCancel();
            }
          }
        });
      }
    }, "progress task");
    thread.setDaemon(true);
    thread.start();
  }
}
