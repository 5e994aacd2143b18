/*
 * A position inside a script, identified by its scriptId rather than by URL.
 */
package org.jetbrains.wip.protocol.debugger;

public interface LocationValue {
  String scriptId();

  /**
   * Counted from 0.
   */
  int lineNumber();

  int columnNumber();
}
