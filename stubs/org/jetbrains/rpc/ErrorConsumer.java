// Stand-in for the IDE's RPC framework: decides what an error reply does to the request's result.
package org.jetbrains.rpc;

import org.jetbrains.annotations.Nullable;

public interface ErrorConsumer<RESULT, ERROR_DETAILS> {
  void consume(String message, @Nullable ERROR_DETAILS errorDetails, RESULT result);
}
