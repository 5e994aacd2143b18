// Stand-in for the IDE platform's ActionCallback: the outcome of an asynchronous action, done or
// rejected with a message. The first outcome wins; callbacks run in the order they were added, on
// the thread that sets the outcome, or at once when added after it.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback().setDone();
  public static final ActionCallback REJECTED = new ActionCallback().reject(null);

  private enum State {PENDING, DONE, REJECTED}

  private State state = State.PENDING;
  private String error;
  // set once the outcome's callbacks have run: waitFor returns only then
  private boolean finished;
  private List<Runnable> doneRunnables = new ArrayList<Runnable>();
  private List<Runnable> rejectedRunnables = new ArrayList<Runnable>();

  public ActionCallback setDone() {
    complete(State.DONE, null);
    return this;
  }

  public ActionCallback reject(String error) {
    complete(State.REJECTED, error);
    return this;
  }

  /**
   * Sets the outcome once; returns false when one was already set.
   */
  private boolean complete(State newState, String error) {
    List<Runnable> toRun;
    synchronized (this) {
      if (state != State.PENDING) {
        return false;
      }
      state = newState;
      this.error = error;
      toRun = newState == State.DONE ? doneRunnables : rejectedRunnables;
      doneRunnables = null;
      rejectedRunnables = null;
    }
    try {
      for (Runnable runnable : toRun) {
        runnable.run();
      }
    }
    finally {
      synchronized (this) {
        finished = true;
        notifyAll();
      }
    }
    return true;
  }

  private void add(@NotNull Runnable runnable, boolean onDone) {
    synchronized (this) {
      if (state == State.PENDING) {
        (onDone ? doneRunnables : rejectedRunnables).add(runnable);
        return;
      }
      if ((state == State.DONE) != onDone) {
        return;
      }
    }
    runnable.run();
  }

  public synchronized boolean isDone() {
    return state == State.DONE;
  }

  public synchronized boolean isRejected() {
    return state == State.REJECTED;
  }

  public synchronized boolean isProcessed() {
    return state != State.PENDING;
  }

  public synchronized String getError() {
    return error;
  }

  public ActionCallback doWhenDone(@NotNull Runnable runnable) {
    add(runnable, true);
    return this;
  }

  public ActionCallback doWhenRejected(@NotNull Runnable runnable) {
    add(runnable, false);
    return this;
  }

  public ActionCallback doWhenRejected(@NotNull final Consumer<String> consumer) {
    add(new Runnable() {
      @Override
      public void run() {
        consumer.consume(getError());
      }
    }, false);
    return this;
  }

  public ActionCallback doWhenProcessed(@NotNull Runnable runnable) {
    add(runnable, true);
    add(runnable, false);
    return this;
  }

  /**
   * Forwards both outcomes to child.
   */
  public ActionCallback notify(@NotNull final ActionCallback child) {
    doWhenDone(new Runnable() {
      @Override
      public void run() {
        forwardDone(child);
      }
    });
    return notifyWhenRejected(child);
  }

  protected void forwardDone(@NotNull ActionCallback child) {
    child.setDone();
  }

  public ActionCallback notifyWhenDone(@NotNull final ActionCallback child) {
    return doWhenDone(new Runnable() {
      @Override
      public void run() {
        forwardDone(child);
      }
    });
  }

  public ActionCallback notifyWhenRejected(@NotNull final ActionCallback child) {
    return doWhenRejected(new Runnable() {
      @Override
      public void run() {
        child.reject(getError());
      }
    });
  }

  /**
   * Blocks until processed or until ms milliseconds have passed (0 or less: no limit); returns
   * whether it was processed.
   */
  public boolean waitFor(long ms) {
    long end = System.currentTimeMillis() + ms;
    synchronized (this) {
      while (!finished) {
        long left = ms <= 0 ? 0 : end - System.currentTimeMillis();
        if (ms > 0 && left <= 0) {
          return false;
        }
        try {
          wait(left);
        }
        catch (InterruptedException e) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public synchronized String toString() {
    return state + (error == null ? "" : ": " + error);
  }

  /**
   * Collects callbacks; the one that create() returns is processed once all of them are: done when
   * none was rejected, else rejected with the first error.
   */
  public static class Chunk {
    private final List<ActionCallback> callbacks = new ArrayList<ActionCallback>();

    public void add(@NotNull ActionCallback callback) {
      callbacks.add(callback);
    }

    @NotNull
    public ActionCallback create() {
      final ActionCallback result = new ActionCallback();
      final int[] left = {callbacks.size()};
      if (left[0] == 0) {
        return result.setDone();
      }
      for (final ActionCallback callback : callbacks) {
        callback.doWhenProcessed(new Runnable() {
          @Override
          public void run() {
            if (callback.isRejected()) {
              result.reject(callback.getError());
            }
            synchronized (left) {
              if (--left[0] != 0) {
                return;
              }
            }
            result.setDone();
          }
        });
      }
      return result;
    }
  }
}
