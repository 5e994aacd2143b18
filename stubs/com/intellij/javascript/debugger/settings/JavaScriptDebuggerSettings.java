// Stand-in for the JavaScript debugger's settings, at their defaults.
package com.intellij.javascript.debugger.settings;

import com.intellij.openapi.fileTypes.FileNameMatcher;

import java.util.Collections;
import java.util.List;

/**
 * One shared instance reports no stepping filters and never skips library code.
 */
public class JavaScriptDebuggerSettings {
  private static final JavaScriptDebuggerSettings INSTANCE = new JavaScriptDebuggerSettings();

  public static JavaScriptDebuggerSettings getInstance() {
    return INSTANCE;
  }

  public List<FileNameMatcher> getComputedSteppingFilters() {
    return Collections.emptyList();
  }

  public boolean isDoNotStepIntoLibraryCode() {
    return false;
  }
}
