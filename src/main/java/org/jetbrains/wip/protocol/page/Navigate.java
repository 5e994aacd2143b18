/*
 * Builds Page.navigate, which loads the given URL in the page.
 */
package org.jetbrains.wip.protocol.page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.wip.protocol.WipRequest;

public final class Navigate extends WipRequest {
  public Navigate(@NotNull String url) {
    super("Page.navigate");
    writeString("url", url);
  }
}
