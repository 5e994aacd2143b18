// Stand-in for the script debugger's ScriptRegExpSupport: a VM that sets breakpoints on scripts
// whose URL matches a regular expression.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;

public interface ScriptRegExpSupport {
  @NotNull
  BreakpointTarget createTarget(@NotNull String regExp);
}
