// Stand-in for the IDE platform's AsyncResult: an ActionCallback that carries a value when done,
// and may carry one when rejected (setRejected).
package com.intellij.openapi.util;

import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;
import org.jetbrains.annotations.NotNull;

public class AsyncResult<T> extends ActionCallback {
  protected T result;

  @NotNull
  public static <T> AsyncResult<T> done(T result) {
    return new AsyncResult<T>().setDone(result);
  }

  @NotNull
  public static <T> AsyncResult<T> rejected() {
    //noinspection unchecked
    return (AsyncResult<T>)new AsyncResult<T>().reject(null);
  }

  @NotNull
  public static <T> AsyncResult<T> rejected(String error) {
    //noinspection unchecked
    return (AsyncResult<T>)new AsyncResult<T>().reject(error);
  }

  @NotNull
  public AsyncResult<T> setDone(T result) {
    synchronized (this) {
      // Once an outcome is set, a later value is dropped here, so the first value stays. The IDE's
      // setDone stores the value before it looks at the state.
      if (isProcessed()) {
        return this;
      }
      this.result = result;
    }
    setDone();
    return this;
  }

  @NotNull
  public AsyncResult<T> setRejected(T result) {
    synchronized (this) {
      // The same rule as setDone: once the outcome is set, the value is ignored.
      if (isProcessed()) {
        return this;
      }
      this.result = result;
    }
    reject(null);
    return this;
  }

  public synchronized T getResult() {
    return result;
  }

  @Override
  protected void forwardDone(@NotNull ActionCallback child) {
    if (child instanceof AsyncResult) {
      //noinspection unchecked
      ((AsyncResult<Object>)child).setDone(getResult());
    }
    else {
      child.setDone();
    }
  }

  @NotNull
  public AsyncResult<T> doWhenDone(@NotNull final Consumer<T> consumer) {
    doWhenDone(new Runnable() {
      @Override
      public void run() {
        consumer.consume(getResult());
      }
    });
    return this;
  }

  @NotNull
  public AsyncResult<T> doWhenRejected(@NotNull final PairConsumer<T, String> consumer) {
    doWhenRejected(new Runnable() {
      @Override
      public void run() {
        consumer.consume(getResult(), getError());
      }
    });
    return this;
  }

  @NotNull
  public AsyncResult<T> doWhenProcessed(@NotNull final Consumer<T> consumer) {
    doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        consumer.consume(getResult());
      }
    });
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> doWhenDone(@NotNull Runnable runnable) {
    super.doWhenDone(runnable);
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> doWhenRejected(@NotNull Runnable runnable) {
    super.doWhenRejected(runnable);
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> doWhenRejected(@NotNull Consumer<String> consumer) {
    super.doWhenRejected(consumer);
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> doWhenProcessed(@NotNull Runnable runnable) {
    super.doWhenProcessed(runnable);
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> notify(@NotNull ActionCallback child) {
    super.notify(child);
    return this;
  }

  @Override
  @NotNull
  public AsyncResult<T> notifyWhenRejected(@NotNull ActionCallback child) {
    super.notifyWhenRejected(child);
    return this;
  }

  /**
   * A result done with the value that function gives; a rejection, or an exception thrown by the
   * function, rejects it.
   */
  @NotNull
  public <R> AsyncResult<R> subResult(@NotNull Function<T, R> function) {
    return subResult(new AsyncResult<R>(), function);
  }

  @NotNull
  public <R> AsyncResult<R> subResult(@NotNull final AsyncResult<R> target, @NotNull final Function<T, R> function) {
    doWhenDone(new Consumer<T>() {
      @Override
      public void consume(T value) {
        R mapped;
        try {
          mapped = function.fun(value);
        }
        catch (Throwable e) {
          target.reject(e.getMessage() == null ? e.toString() : e.getMessage());
          return;
        }
        target.setDone(mapped);
      }
    });
    notifyWhenRejected(target);
    return target;
  }

  public static class Done<T> extends AsyncResult<T> {
    public Done(T value) {
      setDone(value);
    }
  }
}
