// Stand-in for the script debugger's StepAction.
package org.jetbrains.debugger;

public enum StepAction {
  CONTINUE, IN, OVER, OUT
}
