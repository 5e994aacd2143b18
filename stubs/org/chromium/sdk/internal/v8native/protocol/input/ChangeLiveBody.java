// Stand-in for the Chromium SDK's V8 protocol input: the reply of "changelive".
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.jsonProtocol.JsonField;
import org.jetbrains.v8.liveEditProtocol.LiveEditResult;

public interface ChangeLiveBody {
  @JsonField(name = "result")
  LiveEditResult getResultDescription();

  boolean stepin_recommended();
}
