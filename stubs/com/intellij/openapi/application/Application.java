// Stand-in for the IDE's Application: runs requests on the one "EDT" daemon thread, in order.
package com.intellij.openapi.application;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Application {
  private final ExecutorService edt = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "EDT");
      thread.setDaemon(true);
      return thread;
    }
  });

  public boolean isUnitTestMode() {
    // Always false in this stub; the IDE gives true when it runs in test mode.
    return false;
  }

  public void invokeLater(Runnable runnable) {
    invokeLater(runnable, null);
  }

  /**
   * Skips the runnable when expired is true by the time its turn comes.
   */
  public void invokeLater(final Runnable runnable, @Nullable final Condition expired) {
    edt.execute(new Runnable() {
      @Override
      public void run() {
        try {
          //noinspection unchecked
          if (expired == null || !expired.value(null)) {
            runnable.run();
          }
        }
        catch (Throwable e) {
          Logger.getInstance(Application.class).error(e);
        }
      }
    });
  }
}
