// Stand-in for the Chromium SDK's V8 protocol input: an event of the VM,
// {"seq","type":"event","event","body","refs"}.
package org.chromium.sdk.internal.v8native.protocol.input;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface EventNotification {
  String event();

  Body body();

  @Nullable
  List<SomeHandle> refs();

  /**
   * The keys of "break", "exception", "afterCompile" and "scriptCollected" bodies.
   */
  interface Body {
    ScriptHandle script();

    /**
     * break: the numbers of the breakpoints hit.
     */
    @Nullable
    List<Integer> breakpoints();

    boolean uncaught();

    ValueHandle exception();

    String sourceLineText();
  }
}
