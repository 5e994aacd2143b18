// Stand-in for the IDE's BuiltInServerManager: the IDE's built-in HTTP server (not started yet by
// the stand-in IDE; its port is the IDE's usual one).
package org.jetbrains.ide;

public class BuiltInServerManager {
  private static final BuiltInServerManager INSTANCE = new BuiltInServerManager();

  public static BuiltInServerManager getInstance() {
    return INSTANCE;
  }

  public int getPort() {
    return 63342;
  }
}
