// Stand-in for the script debugger's VmBase: keeps the VM's debug listener.
package org.jetbrains.debugger;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

public abstract class VmBase implements Vm {
  private final DebugEventListener debugListener;

  protected VmBase(@NotNull DebugEventListener debugListener) {
    this.debugListener = debugListener;
  }

  @NotNull
  @Override
  public DebugEventListener getDebugListener() {
    return debugListener;
  }

  @NotNull
  @Override
  public ActionCallback detach() {
    return ActionCallback.DONE;
  }
}
