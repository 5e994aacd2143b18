// Stand-in for the IDE's GutterContentProvider: what a console shows beside its lines (the
// stand-in console shows nothing there).
package com.intellij.execution.console;

public abstract class GutterContentProvider {
}
