// Stand-in for the IDE's XStackFrame: a frame of a stopped thread, its position, variables
// (computeChildren) and evaluator. getName stands for the IDE's presentation of the frame.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import org.jetbrains.annotations.Nullable;

public abstract class XStackFrame extends XValueContainer {
  @Nullable
  public XSourcePosition getSourcePosition() {
    return null;
  }

  @Nullable
  public XDebuggerEvaluator getEvaluator() {
    return null;
  }

  public abstract String getName();
}
