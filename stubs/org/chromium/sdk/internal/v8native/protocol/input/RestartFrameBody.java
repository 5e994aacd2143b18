// Stand-in for the Chromium SDK's V8 protocol input: the reply of "restartframe".
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.jsonProtocol.JsonField;

public interface RestartFrameBody {
  @JsonField(name = "result")
  ResultDescription getResultDescription();

  interface ResultDescription {
    boolean stack_update_needs_step_in();
  }
}
