/*
 * Reply to GetScriptSource, holding the whole script text.
 */
package org.jetbrains.wip.protocol.debugger;

public interface GetScriptSourceResult {
  String scriptSource();
}
