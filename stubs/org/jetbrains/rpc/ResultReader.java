// Stand-in for the IDE's RPC framework: reads the result of a success response by the name of the
// request's read method.
package org.jetbrains.rpc;

import org.jetbrains.annotations.NotNull;

public interface ResultReader<SUCCESS> {
  <RESULT> RESULT readResult(@NotNull String readMethodName, @NotNull SUCCESS successResponse);
}
