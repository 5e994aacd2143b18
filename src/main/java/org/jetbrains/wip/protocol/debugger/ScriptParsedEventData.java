package org.jetbrains.wip.protocol.debugger;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.wip.protocol.WipEventType;

public interface ScriptParsedEventData {
  WipEventType<ScriptParsedEventData> TYPE = new WipEventType<ScriptParsedEventData>("Debugger.scriptParsed", ScriptParsedEventData.class);

  String scriptId();

  /**
   * Empty for a script with no URL (eval, console input).
   */
  String url();

  int startLine();

  int startColumn();

  int endLine();

  /**
   * A data: URL holds the map inline. Any other value is resolved against url.
   */
  @Nullable
  String sourceMapURL();
}
