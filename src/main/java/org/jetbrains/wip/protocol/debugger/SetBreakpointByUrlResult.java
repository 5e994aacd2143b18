/*
 * Reply to SetBreakpointByUrl, holding the new id and the locations it bound to so far.
 */
package org.jetbrains.wip.protocol.debugger;

import java.util.List;

public interface SetBreakpointByUrlResult {
  String breakpointId();

  List<LocationValue> locations();
}
