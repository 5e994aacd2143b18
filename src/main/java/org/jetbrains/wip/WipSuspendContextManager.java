/*
 * Turns the browser's pause and resume events into suspend contexts and sends the pause, step and
 * resume commands. On Debugger.paused it builds a context, stores it, reports it and completes any
 * waiting suspend request. Debugger.resumed dismisses the current context.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.StepAction;
import org.jetbrains.debugger.SuspendContextManagerBase;
import org.jetbrains.wip.protocol.WipRequest;
import org.jetbrains.wip.protocol.debugger.PausedEventData;
import org.jetbrains.wip.protocol.debugger.ResumedEventData;

/**
 * A context for each Debugger.paused, dismissed on Debugger.resumed.
 */
final class WipSuspendContextManager extends SuspendContextManagerBase<WipSuspendContext, WipCallFrame> {
  private final WipVm vm;

  WipSuspendContextManager(@NotNull WipVm vm) {
    this.vm = vm;
    EventMap eventMap = vm.getCommandProcessor().getEventMap();
    eventMap.add(PausedEventData.TYPE, new EventHandler<PausedEventData>() {
      @Override
      public void consume(PausedEventData data, WipVm vm) {
        // Takes and clears any callback left by doSuspend, so only the first pause after the
        // request completes it. The context records whether the pause was asked for.
        ActionCallback callback = suspendCallback.getAndSet(null);
        WipSuspendContext context = new WipSuspendContext(vm, data, callback != null);
        setContext(context);
        vm.getDebugListener().suspended(context);
        // Completed after setContext and the listener call, so code waiting on suspend sees the
        // new context already in place.
        if (callback != null) {
          callback.setDone();
        }
      }
    });
    eventMap.add(ResumedEventData.TYPE, new EventHandler<ResumedEventData>() {
      @Override
      public void consume(ResumedEventData data, WipVm vm) {
        WipSuspendContext context = getContext();
        // A resume that arrives while no context is stored is ignored.
        if (context != null) {
          contextDismissed(context, vm.getDebugListener());
        }
      }
    });
  }

  /**
   * The callback is done on the pause that follows.
   */
  @Override
  protected ActionCallback doSuspend(ActionCallback callback) {
    // Only a rejected command fails the callback. Success is signalled later by the paused
    // handler.
    vm.getCommandProcessor().send(new WipRequest("Debugger.pause")).notifyWhenRejected(callback);
    return callback;
  }

  /**
   * The browser steps once a request; stepCount is not used.
   */
  @NotNull
  @Override
  public ActionCallback continueVm(@NotNull StepAction stepAction, int stepCount) {
    // Any step action other than IN, OVER or OUT maps to a plain resume.
    String method = stepAction == StepAction.IN ? "stepInto" : stepAction == StepAction.OVER ? "stepOver" : stepAction == StepAction.OUT ? "stepOut" : "resume";
    return vm.getCommandProcessor().send(new WipRequest("Debugger." + method));
  }
}
