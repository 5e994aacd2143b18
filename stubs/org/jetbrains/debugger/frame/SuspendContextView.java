// Stand-in for the script debugger's SuspendContextView: a stop, with its stack of frames.
package org.jetbrains.debugger.frame;

import com.intellij.util.Consumer;
import com.intellij.xdebugger.frame.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.*;

import java.util.ArrayList;
import java.util.List;

public class SuspendContextView extends XSuspendContext {
  private final XExecutionStack stack;

  public SuspendContextView(@NotNull final DebuggerViewSupport viewSupport, @NotNull final SuspendContext context) {
    CallFrame top = context.getTopFrame();
    final CallFrameView topFrame = top == null ? null : new CallFrameView(top, viewSupport);
    stack = new XExecutionStack() {
      @Override
      public XStackFrame getTopFrame() {
        return topFrame;
      }

      @Override
      public void computeStackFrames(final int firstFrameIndex, @NotNull final XStackFrameContainer container) {
        context.getCallFrames().doWhenDone(new Consumer<CallFrame[]>() {
          @Override
          public void consume(CallFrame[] frames) {
            List<XStackFrame> list = new ArrayList<XStackFrame>();
            for (int i = firstFrameIndex; i < frames.length; i++) {
              list.add(i == 0 && topFrame != null ? topFrame : new CallFrameView(frames[i], viewSupport));
            }
            container.addStackFrames(list, true);
          }
        }).doWhenRejected(new Consumer<String>() {
          @Override
          public void consume(String error) {
            container.errorOccurred(error);
          }
        });
      }
    };
  }

  @Override
  public XExecutionStack getActiveExecutionStack() {
    return stack;
  }
}
