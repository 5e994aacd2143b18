// Stand-in for the IDE's BrowserQualifier: the browser an extension connects from.
package com.jetbrains.browserConnection;

public enum BrowserQualifier {
  CHROME, FIREFOX
}
