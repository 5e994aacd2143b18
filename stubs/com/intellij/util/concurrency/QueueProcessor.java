// Stand-in for the IDE platform's QueueProcessor: runs queued items one at a time, in order, on a
// daemon worker thread of its own, and skips them once its death condition holds.
package com.intellij.util.concurrency;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Queue;

public class QueueProcessor<T> {
  private static final Logger LOG = Logger.getInstance(QueueProcessor.class);

  private final Consumer<T> processor;
  private final Condition<?> deathCondition;
  private final Queue<T> queue = new ArrayDeque<T>();
  /**
   * Whether a worker is running; it ends when the queue is empty and a later add starts another.
   */
  private boolean working;

  public QueueProcessor(@NotNull Consumer<T> processor, @NotNull Condition<?> deathCondition) {
    this.processor = processor;
    this.deathCondition = deathCondition;
  }

  public void add(@NotNull T item) {
    synchronized (queue) {
      queue.add(item);
      if (working) {
        return;
      }
      working = true;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        processQueue();
      }
    }, "QueueProcessor");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Drops the items not yet started.
   */
  public void clear() {
    synchronized (queue) {
      queue.clear();
    }
  }

  private void processQueue() {
    while (true) {
      T item;
      synchronized (queue) {
        item = queue.poll();
        if (item == null) {
          working = false;
          return;
        }
      }
      if (deathCondition.value(null)) {
        continue;
      }
      try {
        processor.consume(item);
      }
      catch (Throwable e) {
        LOG.error(e);
      }
    }
  }
}
