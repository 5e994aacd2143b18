// Stand-in for the IDE platform's AsyncValueLoaderManager: one value per host, loaded
// asynchronously on first get(host) and kept (weakly by host) until reset(host).
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class AsyncValueLoaderManager<HOST, VALUE> {
  private final Map<HOST, AsyncResult<VALUE>> results = new WeakHashMap<HOST, AsyncResult<VALUE>>();

  public AsyncValueLoaderManager(@NotNull Class<HOST> hostClass) {
  }

  /**
   * Completes result with the host's value, or rejects it.
   */
  public abstract void load(@NotNull HOST host, @NotNull AsyncResult<VALUE> result);

  /**
   * The host's cached result, or a new load. An exception thrown by load() rejects the result.
   */
  @NotNull
  public AsyncResult<VALUE> get(@NotNull HOST host) {
    AsyncResult<VALUE> result;
    synchronized (results) {
      result = results.get(host);
      if (result != null) {
        return result;
      }
      result = new AsyncResult<VALUE>();
      results.put(host, result);
    }
    try {
      load(host, result);
    }
    catch (Throwable e) {
      result.reject(e.getMessage() == null ? e.toString() : e.getMessage());
    }
    return result;
  }

  /**
   * True once the host's value is loaded.
   */
  public boolean has(@NotNull HOST host) {
    AsyncResult<VALUE> result;
    synchronized (results) {
      result = results.get(host);
    }
    return result != null && result.isDone();
  }

  /**
   * Drops the host's cached result, so the next get(host) loads again.
   */
  public void reset(@NotNull HOST host) {
    synchronized (results) {
      results.remove(host);
    }
  }
}
