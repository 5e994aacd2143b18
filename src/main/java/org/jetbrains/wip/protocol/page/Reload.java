/*
 * Builds Page.reload, where each optional setting is added to the parameters only if its method is
 * called.
 */
package org.jetbrains.wip.protocol.page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class Reload extends WipRequest {
  public Reload() {
    super("Page.reload");
  }

  /**
   * Returns this, so it can be chained with scriptPreprocessor.
   */
  @NotNull
  public Reload ignoreCache(boolean ignoreCache) {
    writeBoolean("ignoreCache", ignoreCache);
    return this;
  }

  @NotNull
  public Reload scriptPreprocessor(@NotNull String scriptPreprocessor) {
    writeString("scriptPreprocessor", scriptPreprocessor);
    return this;
  }
}
