/*
 * Writes one console message from the page into the IDE console. print picks the text by source
 * and type, then adds a link to the source location and a newline. For network, error or trace
 * messages that have frames, an indented stack trace follows. A network message may come with the
 * request it refers to; the request's initiator then replaces the stack trace and the location,
 * and failed requests are shown as method, URL and status. Parameters are printed through the
 * debug process's evaluator so that objects with an id can be inspected.
 */
package com.jetbrains.debugger.wip;

import com.intellij.chromeConnector.debugger.V8DebugProcess;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.javascript.debugger.ConsoleMessage;
import com.jetbrains.javascript.debugger.ConsolePrinter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.wip.WipGlobalEvaluateContext;
import org.jetbrains.wip.WipNetworkManager;
import org.jetbrains.wip.WipValueManager;
import org.jetbrains.wip.protocol.console.CallFrameValue;
import org.jetbrains.wip.protocol.console.ConsoleMessageValue;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

public class WipConsoleMessageTask implements ConsoleMessage {
  private final ConsoleMessageValue message;
  private final WipNetworkManager.RequestInfo request;

  public WipConsoleMessageTask(@NotNull ConsoleMessageValue message, @Nullable WipNetworkManager.RequestInfo request) {
    this.message = message;
    this.request = request;
  }

  @Override
  public void print(@NotNull ConsoleView consoleView, @NotNull ConsolePrinter printer) {
    String url = message.url();
    int line = message.line();
    int column = message.column();
    List<CallFrameValue> stackTrace = message.stackTrace();
    // Error level prints as error output; every other level prints as normal output.
    ConsoleViewContentType contentType = message.level() == ConsoleMessageValue.Level.ERROR ? ConsoleViewContentType.ERROR_OUTPUT : ConsoleViewContentType.NORMAL_OUTPUT;
    switch (message.source()) {
      case NETWORK:
        // With no request info, only the text and a bare URL link are printed, using -1 for both
        // positions. The link step further down is skipped in this case, so no second link is
        // added.
        if (request == null) {
          printer.append(message.text());
          // only url, no file
          printer.addFileLink(message.url(), -1, -1, null, false);
        }
        else {
          if (request.initiator != null) {
            stackTrace = request.initiator.stackTrace();
            if (!StringUtil.isEmpty(request.initiator.url())) {
              url = request.initiator.url();
              // The initiator gives only a line, so the column is set to -1.
              line = (int)request.initiator.lineNumber();
              column = -1;
            }
          }

          if (message.level() == ConsoleMessageValue.Level.ERROR) {
            printFailedNetworkRequestMessage(printer);
          }
          else {
            printer.append(message.text());
          }
        }
        break;
      default:
        switch (message.type()) {
          case START_GROUP:
          case START_GROUP_COLLAPSED:
          case END_GROUP:
            // Group start and end share one branch. In both cases the group parameters are printed
            // after the marker.
            if (message.type() == ConsoleMessageValue.Type.END_GROUP) {
              printer.groupEnd();
            }
            else {
              printer.groupStart();
            }
            printParameters(printer, contentType, false);
            break;
          case DIR:
          case DIRXML:
            // Returns early, so DIR and DIRXML messages print nothing at all: no text, no link, no
            // newline and no stack trace.
            return;
          case CLEAR:
            printer.clear();
            printer.append("Console was cleared", ConsoleViewContentType.getConsoleViewType(ConsolePrinter.CONSOLE_INFO_KEY));
            break;
          default:
            if (message.type() == ConsoleMessageValue.Type.ASSERT) {
              // Passes true so that a space separates the header from the first parameter.
              printer.append("Assertion failed:", contentType);
              printParameters(printer, contentType, true);
            }
            else if (message.parameters() == null || message.parameters().isEmpty()) {
              if (message.text() != null) {
                printer.append(message.text(), contentType);
              }
            }
            else {
              printParameters(printer, contentType, false);
            }
            break;
        }
    }

    boolean isFromNetwork = message.source() == ConsoleMessageValue.Source.NETWORK;
    if (!isFromNetwork || request != null) {
      // The first stack frame is preferred for the link, and a URL of "undefined" counts as no
      // URL. One is subtracted from the line, so a frame line of 10 becomes 9. The last argument
      // is false for network messages.
      CallFrameValue callFrame = ContainerUtil.getFirstItem(stackTrace);
      if (callFrame != null && !StringUtil.isEmpty(callFrame.url()) && !callFrame.url().equals("undefined")) {
        printer.addFileLink(callFrame.url(), callFrame.lineNumber() - 1, callFrame.columnNumber(), callFrame.functionName(), !isFromNetwork);
      }
      else if (!StringUtil.isEmpty(url) && !url.equals("undefined")) {
        printer.addFileLink(url, line - 1, column, null, !isFromNetwork);
      }
    }

    printer.newLine();
    if (!ContainerUtil.isEmpty(stackTrace)) {
      // The stack trace is printed only for network messages, error-level messages or trace calls.
      if (message.source() == ConsoleMessageValue.Source.NETWORK || message.level() == ConsoleMessageValue.Level.ERROR || message.type() == ConsoleMessageValue.Type.TRACE) {
        printStackTrace(consoleView, printer, contentType, stackTrace);
      }
    }
  }

  private void printFailedNetworkRequestMessage(@NotNull ConsolePrinter printer) {
    // Reached only from the network branch where request is non-null.
    assert request != null;
    printer.appendError(request.value.method());
    printer.appendError(" ");
    printer.printBrowserLink(request.value.url());
    printer.appendError(" ");
    // A failed request shows its fail description. Otherwise the status is shown, giving for
    // example "GET <url> 404 (Not Found)", with the parentheses left out when the status text is
    // empty.
    if (request.isFailed()) {
      printer.appendError(request.getFailDescription());
    }
    else {
      printer.appendError(String.valueOf(request.getStatusCode()));
      if (!StringUtil.isEmpty(request.getStatusText())) {
        printer.appendError(" (");
        printer.appendError(request.getStatusText());
        printer.appendError(")");
      }
    }
  }

  private static void printStackTrace(ConsoleView consoleView, ConsolePrinter printer, ConsoleViewContentType contentType, List<CallFrameValue> stackTrace) {
    // The whole trace is skipped when its first frame's URL is "undefined".
    if ("undefined".equals(stackTrace.get(0).url())) {
      return;
    }

    printer.indentIn();
    for (CallFrameValue frame : stackTrace) {
      printer.printIndent();
      //noinspection ConstantConditions
      consoleView.print(StringUtil.isEmpty(frame.functionName()) ? "(anonymous function)" : frame.functionName(), contentType);
      consoleView.print("\t", contentType);
      printer.printFileLink(frame.scriptId(), frame.url(), frame.lineNumber() - 1, frame.columnNumber(), frame.functionName());
      printer.newLine();
    }
    printer.indentOut();
  }

  private void printParameters(ConsolePrinter printer, ConsoleViewContentType contentType, boolean isNotFirst) {
    if (ContainerUtil.isEmpty(message.parameters())) {
      return;
    }

    // The casts require the printer's debug process to be a V8DebugProcess whose evaluate context
    // is a WipGlobalEvaluateContext; any other kind throws ClassCastException.
    V8DebugProcess<?> debugProcess = (V8DebugProcess<?>)printer.getDebugProcess();
    WipValueManager valueManager = ((WipGlobalEvaluateContext)debugProcess.getVm().getEvaluateContext()).getValueManager();
    for (RemoteObjectValue objectValue : message.parameters()) {
      // When isNotFirst starts out false, every parameter but the first is preceded by a space.
      // When it starts out true, the first one is too.
      if (isNotFirst) {
        printer.append(" ", contentType);
      }
      else {
        isNotFirst = true;
      }

      // A value with an object id is stored so it can be inspected. Otherwise its primitive value
      // is printed, then its description. If it has none of these, only the separating space is
      // printed for it.
      if (!StringUtil.isEmpty(objectValue.objectId())) {
        debugProcess.getGlobalEvaluator().printAndStoreValueToInspect(valueManager.createValue(objectValue), null, contentType);
      }
      else if (objectValue.value() != null) {
        printer.append(objectValue.value().toString(), contentType);
      }
      else if (!StringUtil.isEmpty(objectValue.description())) {
        printer.append(objectValue.description(), contentType);
      }
    }
  }
}
