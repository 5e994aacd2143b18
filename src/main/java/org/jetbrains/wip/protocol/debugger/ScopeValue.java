package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

public interface ScopeValue {
  /**
   * global, local, with, closure, catch, block, script...
   */
  String type();

  /**
   * The scope's variables, as the properties of this object.
   */
  RemoteObjectValue object();
}
