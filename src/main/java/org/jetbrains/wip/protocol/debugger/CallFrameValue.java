/*
 * A call frame from a pause or backtrace, with its id for evaluation, its location and its scopes.
 */
package org.jetbrains.wip.protocol.debugger;

import java.util.List;

public interface CallFrameValue {
  String callFrameId();

  String functionName();

  LocationValue location();

  String url();

  /**
   * The innermost scope first.
   */
  List<ScopeValue> scopeChain();
}
