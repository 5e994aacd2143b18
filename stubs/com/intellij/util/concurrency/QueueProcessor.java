// Stand-in for the IDE platform's QueueProcessor: runs queued items one at a time, in order, on the
// IDE's event dispatch thread (after what that thread is doing, such as starting and initializing a
// debug session), and skips them once its death condition holds.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Queue;

public class QueueProcessor<T> {
  private final Consumer<T> processor;
  private final Condition<?> deathCondition;
  private final Queue<T> queue = new ArrayDeque<T>();

  public QueueProcessor(@NotNull Consumer<T> processor, @NotNull Condition<?> deathCondition) {
    this.processor = processor;
    this.deathCondition = deathCondition;
  }

  public void add(@NotNull T item) {
    synchronized (queue) {
      queue.add(item);
    }
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        T item;
        synchronized (queue) {
          item = queue.poll();
        }
        if (item != null && !deathCondition.value(null)) {
          processor.consume(item);
        }
      }
    });
  }

  /**
   * Drops the items not yet started.
   */
  public void clear() {
    synchronized (queue) {
      queue.clear();
    }
  }
}
