/*
 * Where a network request came from, given as a URL, a line, and an optional stack trace.
 */
package org.jetbrains.wip.protocol.network;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.wip.protocol.console.CallFrameValue;

public interface InitiatorValue {
  @Nullable
  List<CallFrameValue> stackTrace();

  @Nullable
  String url();

  /**
   * Read as a double rather than an int.
   */
  double lineNumber();
}
