/*
 * The parameterless Network.enable command.
 */
package org.jetbrains.wip.protocol.network;

import org.jetbrains.wip.protocol.WipRequest;

public final class Enable extends WipRequest {
  public Enable() {
    super("Network.enable");
  }
}
