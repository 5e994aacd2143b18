// Stand-in for the script debugger's SuspendContextManager: pauses and resumes the VM.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SuspendContextManager {
  @Nullable
  SuspendContext getContext();

  @NotNull
  SuspendContext getContextOrFail();

  /**
   * Done once the VM has paused and its context is set.
   */
  @NotNull
  ActionCallback suspend();

  @NotNull
  ActionCallback continueVm(@NotNull StepAction stepAction, int stepCount);

  boolean isContextObsolete(@NotNull SuspendContext context);
}
