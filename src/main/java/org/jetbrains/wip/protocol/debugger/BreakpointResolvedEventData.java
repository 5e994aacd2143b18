/*
 * Event data for Debugger.breakpointResolved, which pairs a breakpoint id with a location it was
 * bound to.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.wip.protocol.WipEventType;

public interface BreakpointResolvedEventData {
  WipEventType<BreakpointResolvedEventData> TYPE =
    new WipEventType<BreakpointResolvedEventData>("Debugger.breakpointResolved", BreakpointResolvedEventData.class);

  String breakpointId();

  LocationValue location();
}
