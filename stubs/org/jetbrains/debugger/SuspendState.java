// Stand-in for the script debugger's SuspendState: why the VM is paused.
package org.jetbrains.debugger;

public enum SuspendState {
  NORMAL, EXCEPTION
}
