// Stand-in for the IDE's ExecutionConsole: what a run shows its output in.
package com.intellij.execution.ui;

public interface ExecutionConsole {
}
