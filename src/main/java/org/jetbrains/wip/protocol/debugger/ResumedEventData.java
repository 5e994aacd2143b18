/*
 * Event data for Debugger.resumed, which has no fields. WipSuspendContextManager dismisses the
 * current context on it.
 */
package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.wip.protocol.WipEventType;

public interface ResumedEventData {
  WipEventType<ResumedEventData> TYPE = new WipEventType<ResumedEventData>("Debugger.resumed", ResumedEventData.class);
}
