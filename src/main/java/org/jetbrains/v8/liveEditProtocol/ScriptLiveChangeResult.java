package org.jetbrains.v8.liveEditProtocol;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of a live change of a script's source, and what the VM should do after it.
 */
public abstract class ScriptLiveChangeResult {
  @NotNull
  public final LiveEditResult result;

  /**
   * result is the VM's reply; its stack_modified tells whether the frames must be read again.
   */
  protected ScriptLiveChangeResult(@NotNull LiveEditResult result) {
    this.result = result;
  }

  /**
   * Steps in, or reads the changed stack again, as the VM recommends.
   */
  public abstract void doRecommended();
}
