package org.jetbrains.v8.protocol;

import java.io.IOException;

/**
 * Sets V8's debugger flag breakPointsActive: false makes the VM pass over all breakpoints.
 */
public final class BreakpointsActive extends V8Request {
  public BreakpointsActive(boolean active) {
    try {
      // Arguments are {"flags":[{"name":"breakPointsActive","value":active}]}; an IOException is
      // rethrown unchecked.
      writer.name("flags").beginArray().beginObject().name("name").value("breakPointsActive").name("value").value(active).endObject().endArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getMethodName() {
    return "flags";
  }
}
