// Stand-in for the script debugger's SuspendContextManagerBase: holds the current suspend context
// and the callback of a pending suspend request.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicReference;

public abstract class SuspendContextManagerBase<CONTEXT extends SuspendContext, CALL_FRAME extends CallFrame> implements SuspendContextManager {
  protected final AtomicReference<CONTEXT> context = new AtomicReference<CONTEXT>();
  protected final AtomicReference<ActionCallback> suspendCallback = new AtomicReference<ActionCallback>();

  /**
   * Must end with callback done or rejected.
   */
  protected abstract ActionCallback doSuspend(ActionCallback callback);

  @NotNull
  @Override
  public ActionCallback suspend() {
    final ActionCallback callback = new ActionCallback();
    if (!suspendCallback.compareAndSet(null, callback)) {
      ActionCallback pending = suspendCallback.get();
      return pending == null ? suspend() : pending;
    }
    if (context.get() != null) {
      suspendCallback.set(null);
      return callback.setDone();
    }
    callback.doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        suspendCallback.compareAndSet(callback, null);
      }
    });
    doSuspend(callback);
    return callback;
  }

  @Nullable
  @Override
  public CONTEXT getContext() {
    return context.get();
  }

  @NotNull
  @Override
  public CONTEXT getContextOrFail() {
    CONTEXT result = context.get();
    if (result == null) {
      throw new IllegalStateException("No current suspend context");
    }
    return result;
  }

  public void setContext(@NotNull CONTEXT newContext) {
    CONTEXT oldContext = context.getAndSet(newContext);
    if (oldContext != null && oldContext != newContext) {
      oldContext.getValueManager().markObsolete();
    }
  }

  /**
   * Drops context if it is still the current one, and tells the listener the VM has resumed.
   */
  public void contextDismissed(@NotNull CONTEXT dismissedContext, @NotNull DebugEventListener listener) {
    if (context.compareAndSet(dismissedContext, null)) {
      dismissedContext.getValueManager().markObsolete();
      listener.resumed();
    }
  }

  @Override
  public boolean isContextObsolete(@NotNull SuspendContext suspendContext) {
    return suspendContext != context.get();
  }

  /**
   * Restarts frame in the current context; true when a step into it followed.
   */
  @NotNull
  public AsyncResult<Boolean> restartFrame(@NotNull CALL_FRAME frame) {
    return restartFrame(frame, getContextOrFail());
  }

  @NotNull
  protected AsyncResult<Boolean> restartFrame(@NotNull CALL_FRAME frame, @NotNull CONTEXT currentContext) {
    return AsyncResult.rejected("Restart frame is not supported");
  }
}
