// Stand-in for the IDE's RPC framework: the callback of one sent request.
package org.jetbrains.rpc;

import org.jetbrains.annotations.Nullable;

public interface AsyncResultCallback<SUCCESS, ERROR_DETAILS> {
  void onSuccess(SUCCESS successResponse, ResultReader<SUCCESS> resultReader);

  void onError(String errorMessage, @Nullable ERROR_DETAILS errorDetails);
}
