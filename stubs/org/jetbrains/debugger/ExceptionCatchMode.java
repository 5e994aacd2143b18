// Stand-in for the script debugger's ExceptionCatchMode: which exceptions pause the VM.
package org.jetbrains.debugger;

public enum ExceptionCatchMode {
  NONE, UNCAUGHT, ALL
}
