// Stand-in for the IDE's XExecutionStack: the frames of a stopped thread.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class XExecutionStack {
  @Nullable
  public abstract XStackFrame getTopFrame();

  /**
   * Gives the container the frames from firstFrameIndex on (the top frame has index 0).
   */
  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);

    void errorOccurred(String errorMessage);
  }
}
