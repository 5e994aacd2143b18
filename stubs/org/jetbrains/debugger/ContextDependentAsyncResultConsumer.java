// Stand-in for the script debugger's ContextDependentAsyncResultConsumer: only while still paused.
package org.jetbrains.debugger;

import com.intellij.util.Consumer;

public abstract class ContextDependentAsyncResultConsumer<T> implements Consumer<T> {
  private final SuspendContext context;

  protected ContextDependentAsyncResultConsumer(SuspendContext context) {
    this.context = context;
  }

  @Override
  public final void consume(T result) {
    Vm vm = context.getVm();
    if (vm.getSuspendContextManager().getContext() == context) {
      consume(result, vm);
    }
  }

  protected abstract void consume(T result, Vm vm);
}
