// Stand-in for the script debugger's RemoteVmConnection: a connection to a VM at an address.
package org.jetbrains.debugger.connection;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import io.netty.bootstrap.Bootstrap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.Vm;

import java.net.InetSocketAddress;

public abstract class RemoteVmConnection extends VmConnection<Vm> {
  @NotNull
  protected abstract Bootstrap createBootstrap();

  // Connects and creates the VM, which is the result.
  public abstract void createVmAndConnect(@NotNull InetSocketAddress address, @NotNull AsyncResult<Vm> result);

  // Connects (the caller waits for the socket), then creates the VM and starts processing.
  public void open(@NotNull final InetSocketAddress address) {
    setState(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to " + address);
    AsyncResult<Vm> result = new AsyncResult<Vm>();
    result.doWhenDone(new Consumer<Vm>() {
      @Override
      public void consume(Vm vm) {
        RemoteVmConnection.this.vm = vm;
        setState(ConnectionStatus.CONNECTED, "Connected to " + address);
        startProcessing();
      }
    }).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        setState(ConnectionStatus.CONNECTION_FAILED, error);
      }
    });
    createVmAndConnect(address, result);
  }
}
