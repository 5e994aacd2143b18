package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.Nullable;

/**
 * The result of Runtime.evaluate, Runtime.callFunctionOn and Debugger.evaluateOnCallFrame.
 */
public interface EvaluateResult {
  /**
   * The exception when one was thrown.
   */
  RemoteObjectValue result();

  /**
   * Typed as Object, so callers must check for null before casting.
   */
  @Nullable
  Object exceptionDetails();
}
