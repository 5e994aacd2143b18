/*
 * Tests how the debugger service binds VMs to an extension client and a tab id, and how it routes
 * the extension's replies and events to them. It also checks what a VM's work queue does once the
 * VM is detached or disposed. Sent commands are recorded in log as the command name followed by
 * its first parameter, which is the tab id.
 */
package com.intellij.chromeConnector.extension;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Consumer;
import com.intellij.util.Urls;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import org.jetbrains.debugger.DebugEventAdapter;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.wip.WipVm;
import org.jetbrains.wip.protocol.WipRequest;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

public class DebuggerServiceTest {
  private final DebuggerService service = new DebuggerService();
  private final List<String> log = new CopyOnWriteArrayList<String>();
  private final Client client = new Client() {
    @Override
    public boolean send(String domain, String command, CharSequence rawPart, Object[] params) {
      log.add(command + params[0]);
      return true;
    }
  };

  private static ExtBackedChromeConnection connection() {
    return new ExtBackedChromeConnection(new WebBrowser(BrowserFamily.CHROME, "Chrome"));
  }

  private static JbWipVm vm(Client client, int tabId) {
    return new JbWipVm(connection(), new DebugEventAdapter(), new RemoteDebugger(new JsonRpcServer(), client, tabId));
  }

  /**
   * Wraps the arguments in a JSON array, then hands the service a reader positioned inside it,
   * along with the raw text and request id -1.
   */
  private void invoke(String command, String arguments) throws Exception {
    JsonReaderEx reader = new JsonReaderEx("[" + arguments + "]");
    reader.beginArray();
    service.invoke(command, client, reader, arguments, -1);
  }

  @Test
  public void registrationAndRouting() throws Exception {
    ExtBackedChromeConnection connection = connection();
    // Connecting to tab 1 registers the connection's VM for this client and sends Debugger.enable.
    connection.connect(client, 1, Urls.newFromEncoded("about:blank"), false);
    JbWipVm vm = connection.getVm();
    try {
      // The pair of this client and tab 1 is already taken, so a second registration throws.
      service.registerConnection(client, 1, vm);
      fail();
    }
    catch (IllegalStateException ignored) {
    }
    Client other = new Client();
    JbWipVm otherVm = vm(other, 1);
    // A different client may register the same tab id, because the key is the client and the tab
    // together.
    service.registerConnection(other, 1, otherVm);
    assertSame(vm, service.getVm(1, client));
    // Lookup needs both parts of the key, so another tab or a null client finds nothing.
    assertNull(service.getVm(2, client));
    assertNull(service.getVm(1, null));

    // replies reach the tab's pending requests by id (Debugger.enable is 1)
    ActionCallback a = vm.getCommandProcessor().send(new WipRequest("A"));
    ActionCallback b = vm.getCommandProcessor().send(new WipRequest("B"));
    ActionCallback c = vm.getCommandProcessor().send(new WipRequest("C"));
    // The arguments are tab id, request id and payload: request 3, which is B, is rejected with
    // the message, and request 2, which is A, completes.
    invoke("handleError", "1,3,\"no B\"");
    invoke("handleResult", "1,2,{}");
    b.waitFor(5000);
    a.waitFor(5000);
    // Four commands went to tab 1: Debugger.enable, then A, B and C.
    assertEquals("[sendCommand1, sendCommand1, sendCommand1, sendCommand1] true no B", log + " " + a.isDone() + " " + b.getError());

    // Detaching tab 1 marks the connection detached and unregisters only this client's VM.
    invoke("detached", "1");
    assertEquals(ConnectionStatus.DETACHED, connection.getState().getStatus());
    assertNull(service.getVm(1, client));
    assertSame(otherVm, service.getVm(1, other));
    // after the VM has gone
    invoke("handleResult", "1,4,{}");
    // A reply for C's id 4 that arrives after the detach completes nothing.
    assertFalse(c.waitFor(300));
  }

  /**
   * Logs the name, then blocks its queue thread until the latch opens, so any items behind it
   * wait.
   */
  private Consumer<WipVm> run(final String name, final CountDownLatch latch) {
    return new Consumer<WipVm>() {
      @Override
      public void consume(WipVm vm) {
        log.add(name);
        try {
          latch.await();
        }
        catch (InterruptedException ignored) {
        }
      }
    };
  }

  @Test
  public void queueAfterCloseAndOnDetach() throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    // Built directly rather than through connect, so only the A command is logged for tab 7.
    JbWipVm detached = vm(client, 7);
    ActionCallback pending = detached.getCommandProcessor().send(new WipRequest("A"));
    JbWipVm closed = vm(client, 8);
    for (JbWipVm vm : new JbWipVm[]{detached, closed}) {
      vm.queueProcessor.add(run("running", latch));
      vm.queueProcessor.add(run("queued", latch));
    }
    // Gives the first item time to start and block on the latch.
    Thread.sleep(200);
    // Detaching logs the detach command and rejects the pending request; items still queued, and
    // any added later, never run.
    detached.detach();
    closed.dispose();
    detached.queueProcessor.add(run("after", latch));
    // Opening the latch lets the blocked item end, and the pause gives anything left a chance to
    // run before the log is checked.
    latch.countDown();
    Thread.sleep(200);
    // one event dispatch thread: the closed VM's items wait behind the detached one's first
    assertEquals("[sendCommand7, running, detach7] true", log + " " + pending.isRejected());
  }
}
