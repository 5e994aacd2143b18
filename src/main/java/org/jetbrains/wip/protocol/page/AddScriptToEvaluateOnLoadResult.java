/*
 * Reply to AddScriptToEvaluateOnLoad, holding the identifier of the registered script.
 */
package org.jetbrains.wip.protocol.page;

public interface AddScriptToEvaluateOnLoadResult {
  String identifier();
}
