/*
 * Dispatches V8 event notifications by name. break and exception build a suspend context with the
 * hit breakpoints and, for an exception, its data. That context is installed only after the top
 * frame's script is loaded and a frame request is answered. afterCompile adds a script,
 * scriptCollected drops one, and any other event is ignored.
 */
package org.jetbrains.v8;

import com.intellij.util.Function;
import org.chromium.sdk.internal.v8native.protocol.input.EventNotification;
import org.chromium.sdk.internal.v8native.protocol.input.FrameInfo;
import org.chromium.sdk.internal.v8native.protocol.input.IncomingMessage;
import org.chromium.sdk.internal.v8native.protocol.output.FrameMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.v8.value.V8ExceptionData;

/**
 * Handles the events of the VM: a break or an exception pauses it; scripts are compiled and
 * collected.
 */
public class EventMap {
  private final V8Vm vm;

  public EventMap(@NotNull V8Vm vm) {
    this.vm = vm;
  }

  public void handleResponseWithHandler(@NotNull IncomingMessage message) {
    EventNotification event = message.asEventNotification();
    final EventNotification.Body body = event.body();
    String name = event.event();
    if ("break".equals(name) || "exception".equals(name)) {
      // -1 marks a pause whose event carries no script.
      final int scriptId = body.script() == null ? -1 : body.script().id();
      final V8SuspendContext context = new V8SuspendContext(scriptId, vm, vm.getBreakpointManager().findBreakpoints(body.breakpoints()), false);
      // The exception value is made by the context's value manager, together with whether it was
      // uncaught, its source line and its text.
      if ("exception".equals(name)) {
        context.setExceptionData(new V8ExceptionData(context.getValueManager().createValue(body.exception()), body.uncaught(), body.sourceLineText(),
                                                     body.exception().text()));
      }
      Runnable setContext = new Runnable() {
        @Override
        public void run() {
          // Asks for the top frame and installs the context only when the answer arrives.
          vm.getCommandProcessor().send(new FrameMessage(), new Function<FrameInfo, Void>() {
            @Override
            public Void fun(FrameInfo frame) {
              // a suspend request may have set the context of this pause meanwhile
              if (vm.getSuspendContextManager().getContext() == null) {
                vm.getSuspendContextManager().setContextAndNotify(context, frame);
              }
              return null;
            }
          });
        }
      };
      // the top frame's script must be known before the context is set
      if (scriptId == -1) {
        setContext.run();
      }
      else {
        vm.getScriptManager().getOrLoadScript(scriptId).doWhenDone(setContext);
      }
    }
    else if ("afterCompile".equals(name)) {
      // The event's refs go along with the script.
      vm.getScriptManager().addScript(body.script(), event.refs());
    }
    else if ("scriptCollected".equals(name)) {
      vm.getScriptManager().scriptCollected(body.script().id());
    }
  }
}
