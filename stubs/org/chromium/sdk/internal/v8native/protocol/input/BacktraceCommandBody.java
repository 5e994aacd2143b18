// Stand-in for the Chromium SDK's V8 protocol input: the reply of "backtrace".
package org.chromium.sdk.internal.v8native.protocol.input;

import java.util.List;

public interface BacktraceCommandBody {
  List<FrameInfo> frames();
}
