package org.jetbrains.v8;

import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Breakpoint;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.ExceptionData;
import org.jetbrains.debugger.SuspendContextBase;
import org.jetbrains.v8.value.V8ValueManager;

import java.util.Collections;
import java.util.List;

/**
 * A pause of the VM: its top frame, the other frames loaded on demand, and the values of the pause.
 */
public class V8SuspendContext extends SuspendContextBase {
  private final V8Vm vm;
  private final V8ValueManager valueManager;
  private final List<Breakpoint> breakpointsHit;

  /**
   * Set when the frames are known without asking the VM.
   */
  volatile AsyncResult<CallFrame[]> frames;
  volatile V8CallFrame topFrame;

  /**
   * scriptId is the top frame's script (-1: no stack); the script is taken from the top frame.
   */
  public V8SuspendContext(int scriptId, @NotNull V8Vm vm) {
    // No breakpoints hit and not an explicit pause.
    this(scriptId, vm, Collections.<Breakpoint>emptyList(), false);
  }

  public V8SuspendContext(int scriptId, @NotNull V8Vm vm, @NotNull List<Breakpoint> breakpointsHit, boolean explicitPaused) {
    super(explicitPaused);
    this.vm = vm;
    this.breakpointsHit = breakpointsHit;
    // Each context has its own value manager, so handles and ids cached for one pause are not
    // reused by another.
    valueManager = new V8ValueManager(vm);
  }

  /**
   * The same pause, with new values: the old context's values are dismissed with it.
   */
  public V8SuspendContext(@NotNull V8SuspendContext context) {
    // The new context keeps the breakpoints hit, the explicit flag and the exception data, but
    // gets a fresh value manager.
    this(-1, context.vm, context.breakpointsHit, context.isExplicitPaused());
    exceptionData = context.exceptionData;
  }

  void setExceptionData(@Nullable ExceptionData exceptionData) {
    this.exceptionData = exceptionData;
  }

  @NotNull
  @Override
  public V8Vm getVm() {
    return vm;
  }

  @NotNull
  @Override
  public V8ValueManager getValueManager() {
    return valueManager;
  }

  @Nullable
  @Override
  public V8CallFrame getTopFrame() {
    return topFrame;
  }

  @NotNull
  @Override
  public AsyncResult<CallFrame[]> getCallFrames() {
    // The volatile field is read once, so the null check and the return see the same value; while
    // it is unset, the frames are loaded through the suspend context manager.
    AsyncResult<CallFrame[]> result = frames;
    return result == null ? vm.getSuspendContextManager().loadFrames(this) : result;
  }

  @NotNull
  @Override
  public List<Breakpoint> getBreakpointsHit() {
    return breakpointsHit;
  }
}
