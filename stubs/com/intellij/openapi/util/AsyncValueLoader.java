// Stand-in for the IDE platform's AsyncValueLoader: a value loaded asynchronously on first get()
// and kept until markDirty() or set().
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncValueLoader<T> {
  private AsyncResult<T> result;

  /**
   * Completes result with the value, or rejects it.
   */
  protected abstract void load(@NotNull AsyncResult<T> result);

  /**
   * True: a rejected load is forgotten, so the next get() loads again.
   */
  protected boolean isCancelOnReject() {
    return false;
  }

  /**
   * The cached result, or a new load. An exception thrown by load() rejects the result.
   */
  @NotNull
  public AsyncResult<T> get() {
    final AsyncResult<T> newResult;
    synchronized (this) {
      if (result != null) {
        return result;
      }
      newResult = new AsyncResult<T>();
      result = newResult;
    }
    if (isCancelOnReject()) {
      newResult.doWhenRejected(new Runnable() {
        @Override
        public void run() {
          synchronized (AsyncValueLoader.this) {
            if (result == newResult) {
              result = null;
            }
          }
        }
      });
    }
    try {
      load(newResult);
    }
    catch (Throwable e) {
      newResult.reject(e.getMessage() == null ? e.toString() : e.getMessage());
    }
    return newResult;
  }

  public synchronized void set(T value) {
    result = AsyncResult.done(value);
  }

  /**
   * The next get() loads again; a load in progress still completes its own result.
   */
  public synchronized void markDirty() {
    result = null;
  }
}
