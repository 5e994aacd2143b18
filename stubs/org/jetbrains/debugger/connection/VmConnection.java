// Stand-in for the script debugger's VmConnection: a VM connection, its state (printed) and listeners.
package org.jetbrains.debugger.connection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.intellij.util.io.socketConnection.SocketConnectionListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.debugger.Vm;

import javax.swing.event.HyperlinkListener;
import java.lang.reflect.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VmConnection<T extends Vm> implements Disposable {
  protected volatile T vm;
  private volatile State state = new State(ConnectionStatus.NOT_CONNECTED, null);
  private final List<SocketConnectionListener> listeners = new CopyOnWriteArrayList<SocketConnectionListener>();
  private final List<DebugEventListener> debugListeners = new CopyOnWriteArrayList<DebugEventListener>();
  private final List<Runnable> startTasks = new ArrayList<Runnable>();
  private boolean started;

  // tells each debug listener
  private final DebugEventListener debugEventListener = (DebugEventListener)Proxy.newProxyInstance(
    DebugEventListener.class.getClassLoader(), new Class[]{DebugEventListener.class}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        for (DebugEventListener listener : debugListeners) {
          method.invoke(listener, args);
        }
        return null;
      }
    });

  @Nullable
  public T getVm() {
    return vm;
  }

  @NotNull
  public State getState() {
    return state;
  }

  public void addListener(@NotNull SocketConnectionListener listener, @NotNull Disposable parent) {
    ContainerUtil.add(listener, listeners, parent);
  }

  public void addDebugListener(@NotNull DebugEventListener listener, @NotNull Disposable parent) {
    ContainerUtil.add(listener, debugListeners, parent);
  }

  @NotNull
  public DebugEventListener getDebugEventListener() {
    return debugEventListener;
  }

  // once processing starts (at once when it has)
  public void executeOnStart(@NotNull Runnable task) {
    synchronized (startTasks) {
      if (!started) {
        startTasks.add(task);
        return;
      }
    }
    task.run();
  }

  protected void startProcessing() {
    synchronized (startTasks) {
      started = true;
    }
    for (Runnable task : startTasks) {
      task.run();
    }
  }

  public void setState(@NotNull ConnectionStatus status, @Nullable String message) {
    setState(status, message, null);
  }

  public void setState(@NotNull ConnectionStatus status, @Nullable String message, @Nullable HyperlinkListener linkListener) {
    // The link listener is dropped, the status is printed to standard output, and listeners are
    // told even when the status is unchanged; the script debugger's VmConnection keeps the link
    // listener in its state and notifies listeners only when the status changes.
    state = new State(status, message);
    System.out.println("Status: " + status.getStatusText() + (message == null ? "" : " - " + message));
    for (SocketConnectionListener listener : listeners) {
      listener.statusChanged(status);
    }
  }

  public void close(@Nullable String message, @NotNull ConnectionStatus status) {
    setState(status, message);
    Disposer.dispose(this);
  }

  @NotNull
  public ActionCallback detachAndClose() {
    T vm = this.vm;
    return (vm == null ? ActionCallback.DONE : vm.detach()).doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        close(null, ConnectionStatus.DISCONNECTED);
      }
    });
  }

  @Override
  public void dispose() {
  }

  public static final class State {
    private final ConnectionStatus status;
    private final String message;

    State(ConnectionStatus status, String message) {
      this.status = status;
      this.message = message;
    }

    @NotNull
    public ConnectionStatus getStatus() {
      return status;
    }

    @Nullable
    public String getMessage() {
      return message;
    }
  }
}
