// Stand-in for the script debugger's ValueManager: the values of one suspend context (or of the
// VM), with a cache stamp that clearCaches moves on and that markObsolete ends.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

public abstract class ValueManager {
  private volatile int cacheStamp;
  private volatile boolean obsolete;

  public void clearCaches() {
    cacheStamp++;
  }

  public int getCacheStamp() {
    return cacheStamp;
  }

  public boolean isObsolete() {
    return obsolete;
  }

  public void markObsolete() {
    obsolete = true;
  }

  /**
   * Rejects callback and returns true when this manager is obsolete.
   */
  public boolean rejectIfObsolete(@NotNull ActionCallback callback) {
    if (obsolete) {
      callback.reject("Obsolete context");
      return true;
    }
    return false;
  }
}
