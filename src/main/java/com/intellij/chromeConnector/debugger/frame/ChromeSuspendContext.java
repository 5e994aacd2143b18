/*
 * Keeps, for one stop of a V8 debug process, the marker ids taken from the process's marker
 * provider when the stop is built.
 */
package com.intellij.chromeConnector.debugger.frame;

import com.intellij.chromeConnector.debugger.JavaScriptDebuggerViewSupport;
import com.intellij.chromeConnector.debugger.ValueMarkersRefIds;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SuspendContext;
import org.jetbrains.debugger.frame.SuspendContextView;

/**
 * A stop of a V8 debug process, with the values marked in it.
 */
public class ChromeSuspendContext extends SuspendContextView {
  private final ValueMarkersRefIds markersRefIds;

  public ChromeSuspendContext(@NotNull JavaScriptDebuggerViewSupport viewSupport, @NotNull SuspendContext context, @Nullable Script script) {
    super(viewSupport, context);
    // Asked of the process's marker provider once, in the constructor.
    markersRefIds = viewSupport.getProcess().getMarkerProvider().computeRefIds();
  }

  @NotNull
  public ValueMarkersRefIds getMarkersRefIds() {
    return markersRefIds;
  }
}
