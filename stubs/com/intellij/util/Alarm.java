// Stand-in for the IDE platform's Alarm: runs requests after a delay on a daemon timer thread,
// until it is disposed, which cancels what is still pending.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(@NotNull Runnable runnable) {
      Thread thread = new Thread(runnable, "Alarm");
      thread.setDaemon(true);
      return thread;
    }
  });

  private final List<ScheduledFuture<?>> requests = new ArrayList<ScheduledFuture<?>>();
  private boolean disposed;

  /**
   * Disposed with parent.
   */
  public Alarm(@NotNull Disposable parent) {
    Disposer.register(parent, this);
  }

  /**
   * The modality state is ignored: the stand-in IDE has no modal dialogs.
   */
  public synchronized void addRequest(@NotNull final Runnable request, int delayMs, @NotNull ModalityState modalityState) {
    if (disposed) {
      return;
    }
    // Runs on the timer thread; the IDE's Alarm by default runs requests on the event dispatch
    // thread.
    requests.add(TIMER.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          request.run();
        }
        catch (Throwable e) {
          Logger.getInstance(Alarm.class).error(e);
        }
      }
    }, delayMs, TimeUnit.MILLISECONDS));
  }

  @Override
  public synchronized void dispose() {
    disposed = true;
    for (ScheduledFuture<?> request : requests) {
      request.cancel(false);
    }
    requests.clear();
  }
}
