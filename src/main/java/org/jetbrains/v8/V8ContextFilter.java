package org.jetbrains.v8;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses the scripts to debug by the data of the V8 context they were compiled in.
 */
public interface V8ContextFilter {
  /**
   * contextData is null when the script has no context or its data was not found among the refs.
   */
  boolean isContextOurs(@Nullable String contextData);
}
