package org.jetbrains.v8.protocol;

/**
 * {"type","index"}; type: 0 global, 1 local, 2 with, 3 closure, 4 catch.
 */
public interface ScopeDescriptor {
  int type();

  /**
   * The scope's position among the frame's or function's scopes.
   */
  int index();
}
