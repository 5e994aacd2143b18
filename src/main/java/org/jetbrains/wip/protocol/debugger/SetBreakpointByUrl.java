/*
 * Builds Debugger.setBreakpointByUrl, writing lineNumber and each optional field only when it is
 * given.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.jsonProtocol.RequestWithResponse;
import org.jetbrains.wip.protocol.WipRequest;

public final class SetBreakpointByUrl extends WipRequest implements RequestWithResponse {
  /**
   * Either url or urlRegex; columnNumber -1 for any column.
   */
  public SetBreakpointByUrl(int lineNumber, @Nullable String url, @Nullable String urlRegex, int columnNumber, @Nullable String condition) {
    super("Debugger.setBreakpointByUrl");
    writeInt("lineNumber", lineNumber);
    // Absent arguments are left out of params rather than written as null.
    if (url != null) {
      writeString("url", url);
    }
    if (urlRegex != null) {
      writeString("urlRegex", urlRegex);
    }
    // Column 0 is written, while any negative column leaves the field out.
    if (columnNumber >= 0) {
      writeInt("columnNumber", columnNumber);
    }
    // An empty condition is sent the same way as none, with no field.
    if (condition != null && !condition.isEmpty()) {
      writeString("condition", condition);
    }
  }
}
