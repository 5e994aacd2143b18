// Stand-in for the IDE platform's Disposer: a tree of Disposables. Disposing one disposes its
// children first, the last registered first, then the object itself, once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.*;

public class Disposer {
  private static final Object LOCK = new Object();
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<Disposable, List<Disposable>>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<Disposable, Disposable>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<Disposable, Boolean>());

  /**
   * Moves child under parent. A child registered under an already disposed parent is disposed at
   * once.
   */
  public static void register(@NotNull Disposable parent, @NotNull Disposable child) {
    synchronized (LOCK) {
      if (!disposed.contains(parent)) {
        detach(child);
        List<Disposable> list = children.get(parent);
        if (list == null) {
          list = new ArrayList<Disposable>();
          children.put(parent, list);
        }
        list.add(child);
        parents.put(child, parent);
        return;
      }
    }
    // With the parent already disposed, this stub disposes the child at once; the platform's
    // Disposer throws instead of taking a child under a disposed parent.
    dispose(child);
  }

  public static boolean isDisposed(@NotNull Disposable disposable) {
    synchronized (LOCK) {
      return disposed.contains(disposable);
    }
  }

  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> list;
    synchronized (LOCK) {
      if (!disposed.add(disposable)) {
        return;
      }
      detach(disposable);
      list = children.remove(disposable);
      if (list != null) {
        for (Disposable child : list) {
          parents.remove(child);
        }
      }
    }
    if (list != null) {
      for (int i = list.size() - 1; i >= 0; i--) {
        try {
          dispose(list.get(i));
        }
        catch (Throwable e) {
          Logger.getInstance(Disposer.class).error(e);
        }
      }
    }
    disposable.dispose();
  }

  private static void detach(@NotNull Disposable child) {
    Disposable oldParent = parents.remove(child);
    if (oldParent != null) {
      List<Disposable> siblings = children.get(oldParent);
      for (Iterator<Disposable> iterator = siblings.iterator(); iterator.hasNext(); ) {
        if (iterator.next() == child) {
          iterator.remove();
          break;
        }
      }
      if (siblings.isEmpty()) {
        children.remove(oldParent);
      }
    }
  }
}
