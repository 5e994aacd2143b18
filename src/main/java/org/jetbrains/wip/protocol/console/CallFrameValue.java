/*
 * One frame of a stack trace read from protocol JSON, as carried by console messages and network
 * initiators.
 */
package org.jetbrains.wip.protocol.console;

public interface CallFrameValue {
  String functionName();

  String scriptId();

  String url();

  /**
   * Counted from 1.
   */
  int lineNumber();

  int columnNumber();
}
