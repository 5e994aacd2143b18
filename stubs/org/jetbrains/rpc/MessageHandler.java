// Stand-in for the IDE's RPC framework: the base of a command processor. It sends requests, reads
// the result of each success response by the request's method name and completes the request's
// AsyncResult; an error response rejects it with the VM's message, unless an ErrorConsumer decides.
package org.jetbrains.rpc;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Function;
import com.intellij.util.PairConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jsonProtocol.Request;

import java.io.IOException;

public abstract class MessageHandler<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS> implements ResultReader<SUCCESS> {
  protected final MessageManager<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS> messageManager =
    new MessageManager<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS>(this);

  public abstract boolean write(@NotNull Request message) throws IOException;

  @Nullable
  public abstract INCOMING_WITH_SEQ readIfHasSequence(INCOMING incoming);

  public abstract int getSequence(INCOMING_WITH_SEQ incomingWithSeq);

  public abstract void acceptNonSequence(INCOMING incoming);

  public abstract void call(INCOMING_WITH_SEQ response, AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback);

  /**
   * Done when the VM acknowledges the request; its result, if any, is not read.
   */
  @NotNull
  public ActionCallback send(@NotNull Request request) {
    return send(new AsyncResult<Void>(), request, null, null, null);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull Request request, @NotNull Function<R, T> function) {
    return send(new AsyncResult<T>(), request, function, null, null);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull Request request, @NotNull PairConsumer<R, AsyncResult<T>> consumer) {
    return send(new AsyncResult<T>(), request, null, consumer, null);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull Request request, @NotNull Function<R, T> function,
                                    @NotNull ErrorConsumer<AsyncResult<T>, ERROR_DETAILS> errorConsumer) {
    return send(new AsyncResult<T>(), request, function, null, errorConsumer);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull AsyncResult<T> result, @NotNull Request request, @NotNull Function<R, T> function) {
    return send(result, request, function, null, null);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull AsyncResult<T> result, @NotNull Request request, @NotNull PairConsumer<R, AsyncResult<T>> consumer) {
    return send(result, request, null, consumer, null);
  }

  @NotNull
  public <R, T> AsyncResult<T> send(@NotNull AsyncResult<T> result, @NotNull Request request, @NotNull PairConsumer<R, AsyncResult<T>> consumer,
                                    @NotNull ErrorConsumer<AsyncResult<T>, ERROR_DETAILS> errorConsumer) {
    return send(result, request, null, consumer, errorConsumer);
  }

  /**
   * The function's value completes the result (an exception it throws rejects it); a consumer gets
   * the result to complete itself. With neither, the result is done without reading anything.
   */
  @NotNull
  private <R, T> AsyncResult<T> send(@NotNull final AsyncResult<T> result, @NotNull final Request request,
                                     @Nullable final Function<R, T> function, @Nullable final PairConsumer<R, AsyncResult<T>> consumer,
                                     @Nullable final ErrorConsumer<AsyncResult<T>, ERROR_DETAILS> errorConsumer) {
    int sequence = messageManager.register(new AsyncResultCallback<SUCCESS, ERROR_DETAILS>() {
      @Override
      public void onSuccess(SUCCESS successResponse, ResultReader<SUCCESS> resultReader) {
        try {
          if (function == null && consumer == null) {
            result.setDone(null);
            return;
          }
          R value = resultReader.readResult(request.getMethodName(), successResponse);
          if (function == null) {
            consumer.consume(value, result);
          }
          else {
            result.setDone(function.fun(value));
          }
        }
        catch (Throwable e) {
          MessageManager.LOG.error(e);
          result.reject(e.getMessage() == null ? e.toString() : e.getMessage());
        }
      }

      @Override
      public void onError(String errorMessage, @Nullable ERROR_DETAILS errorDetails) {
        if (errorConsumer == null) {
          result.reject(errorMessage);
        }
        else {
          errorConsumer.consume(errorMessage, errorDetails, result);
        }
      }
    });
    if (sequence == -1) {
      return result;
    }

    request.setSequence(sequence);
    boolean written;
    try {
      written = write(request);
    }
    catch (IOException e) {
      written = false;
    }
    if (!written) {
      messageManager.cancel(sequence, "Cannot send " + request.getMethodName());
    }
    return result;
  }

  /**
   * Rejects the pending requests: the connection has closed.
   */
  public void closed() {
    messageManager.closed();
  }
}
