/*
 * The reply to GetBacktrace, which lists the call frames.
 */
package org.jetbrains.wip.protocol.debugger;

import java.util.List;

public interface GetBacktraceResult {
  List<CallFrameValue> callFrames();
}
