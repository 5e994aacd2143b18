package org.jetbrains.v8.liveEditProtocol;

/**
 * The "result" of V8's changelive reply.
 */
public interface LiveEditResult {
  /**
   * True when functions on the stack were changed, so the frames must be read again.
   */
  boolean stack_modified();
}
