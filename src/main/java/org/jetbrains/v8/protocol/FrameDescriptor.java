package org.jetbrains.v8.protocol;

import java.util.List;

/**
 * A frame as the support script sends it.
 */
public interface FrameDescriptor {
  int index();

  String functionName();

  int scriptId();

  int line();

  int column();

  /**
   * Each scope's type follows ScopeDescriptor's codes.
   */
  List<ScopeDescriptor> scopes();

  boolean hasReceiver();
}
