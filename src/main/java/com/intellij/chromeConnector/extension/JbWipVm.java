/*
 * Connects a WIP debugging session to a RemoteDebugger, which carries its protocol messages, and
 * to the connection object that is told when the tab detaches on its own. Work items on
 * queueProcessor each receive this VM, and the queue's condition reads the closed flag. The three
 * shutdown paths (externallyDetached, detach, clientDisconnected) each set closed and clear the
 * queue first. Each then tells the next party in a finally block, so that step still runs if
 * stopping the queue throws.
 */
package com.intellij.chromeConnector.extension;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Consumer;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.QueueProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.rpc.MessageWriter;
import org.jetbrains.wip.WipVm;

public class JbWipVm extends WipVm implements Disposable {
  private final RemoteDebugger remoteDebugger;
  private final ExtBackedChromeConnection connectionMaster;

  /**
   * Volatile so that a write made by dispose or stopQueueProcessor is seen by the queue's
   * condition check, whichever thread runs it.
   */
  private volatile boolean closed;

  /**
   * Each queued consumer is handed this VM. The second argument reports closed, which ties the
   * queue's life to this session.
   */
  final QueueProcessor<Consumer<WipVm>> queueProcessor = new QueueProcessor<Consumer<WipVm>>(new Consumer<Consumer<WipVm>>() {
    @Override
    public void consume(Consumer<WipVm> consumer) {
      consumer.consume(JbWipVm.this);
    }
  }, new Condition<Object>() {
    @Override
    public boolean value(Object o) {
      return closed;
    }
  });

  public JbWipVm(@NotNull ExtBackedChromeConnection connectionMaster, @NotNull DebugEventListener tabDebugEventListener, @NotNull RemoteDebugger remoteDebugger) {
    super(tabDebugEventListener);

    this.connectionMaster = connectionMaster;
    this.remoteDebugger = remoteDebugger;
  }

  public RemoteDebugger getRemoteDebugger() {
    return remoteDebugger;
  }

  public void externallyDetached() {
    try {
      stopQueueProcessor();
    }
    finally {
      connectionMaster.externallyDetached();
    }
  }

  @NotNull
  @Override
  protected MessageWriter getMessageWriter() {
    // Outgoing protocol messages go out through RemoteDebugger.write, tagged with its tab id.
    return remoteDebugger;
  }

  @NotNull
  @Override
  public ActionCallback detach() {
    ActionCallback callback;
    try {
      stopQueueProcessor();
    }
    finally {
      // The callback from the base detach is the one returned. The detach message to the remote
      // side is sent right after it, even if stopping the queue failed.
      callback = super.detach();
      remoteDebugger.detach();
    }
    return callback;
  }

  @Override
  public boolean isUseScriptUrlAsSourceMapUrlBase() {
    // Reads a system property and returns false when it is unset.
    return SystemProperties.getBooleanProperty("js.debugger.useScriptUrlAsSourceMapUrlBase", false);
  }

  @Override
  public void dispose() {
    // Only sets the flag and leaves queued items in place, unlike stopQueueProcessor, which also
    // clears them.
    closed = true;
  }

  public void clientDisconnected() {
    try {
      stopQueueProcessor();
    }
    finally {
      commandProcessor.closed();
    }
  }

  private void stopQueueProcessor() {
    closed = true;
    queueProcessor.clear();
  }
}
