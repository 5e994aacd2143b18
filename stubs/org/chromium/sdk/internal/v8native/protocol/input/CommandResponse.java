// Stand-in for the Chromium SDK's V8 protocol input: the VM's response to a request,
// {"seq","type":"response","request_seq","command","success","running","body","refs","message"}.
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;

import java.util.List;

public interface CommandResponse {
  int requestSeq();

  boolean success();

  Success asSuccess();

  Error asError();

  interface Success {
    /**
     * The body's text, read by the request's command name.
     */
    JsonReaderEx body();

    /**
     * The values the body refers to by handle ({"ref":N}).
     */
    List<SomeHandle> refs();

    boolean running();
  }

  interface Error {
    String message();

    @Nullable
    ErrorDetails errorDetails();

    /**
     * V8 sends none.
     */
    interface ErrorDetails {
    }
  }
}
