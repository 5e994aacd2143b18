// Stand-in for the IDE's RPC framework: gives each request its sequence number, keeps the
// callbacks of those pending, hands each response to the callback of its request and everything
// else to the handler, and rejects what is pending when the connection closes.
package org.jetbrains.rpc;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageManager<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS> {
  public static final Logger LOG = Logger.getInstance(MessageManager.class);

  private final MessageHandler<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS> handler;
  private final Map<Integer, AsyncResultCallback<SUCCESS, ERROR_DETAILS>> callbacks = new LinkedHashMap<Integer, AsyncResultCallback<SUCCESS, ERROR_DETAILS>>();
  private int sequence;
  private boolean closed;

  MessageManager(@NotNull MessageHandler<INCOMING, INCOMING_WITH_SEQ, SUCCESS, ERROR_DETAILS> handler) {
    this.handler = handler;
  }

  /**
   * Registers the callback under a new sequence number, which it returns; -1 once closed, after
   * the callback was rejected.
   */
  int register(@NotNull AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback) {
    synchronized (callbacks) {
      if (!closed) {
        int id = ++sequence;
        callbacks.put(id, callback);
        return id;
      }
    }
    callback.onError("Connection closed", null);
    return -1;
  }

  /**
   * Drops the callback of a request that could not be written and rejects it.
   */
  void cancel(int sequence, @NotNull String message) {
    AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback;
    synchronized (callbacks) {
      callback = callbacks.remove(sequence);
    }
    if (callback != null) {
      callback.onError(message, null);
    }
  }

  public void processIncoming(@NotNull INCOMING incoming) {
    INCOMING_WITH_SEQ withSequence = handler.readIfHasSequence(incoming);
    if (withSequence == null) {
      handler.acceptNonSequence(incoming);
      return;
    }
    AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback = getCallback(handler.getSequence(withSequence));
    if (callback != null) {
      handler.call(withSequence, callback);
    }
  }

  /**
   * Removes and returns the callback of sequence; logs and returns null for an unknown one.
   */
  public AsyncResultCallback<SUCCESS, ERROR_DETAILS> getCallback(int sequence) {
    AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback;
    synchronized (callbacks) {
      callback = callbacks.remove(sequence);
    }
    if (callback == null) {
      LOG.warn("No callback for message " + sequence);
    }
    return callback;
  }

  /**
   * Rejects all pending callbacks; later requests are rejected at once.
   */
  public void closed() {
    List<AsyncResultCallback<SUCCESS, ERROR_DETAILS>> pending;
    synchronized (callbacks) {
      closed = true;
      pending = new ArrayList<AsyncResultCallback<SUCCESS, ERROR_DETAILS>>(callbacks.values());
      callbacks.clear();
    }
    for (AsyncResultCallback<SUCCESS, ERROR_DETAILS> callback : pending) {
      callback.onError("Connection closed", null);
    }
  }
}
