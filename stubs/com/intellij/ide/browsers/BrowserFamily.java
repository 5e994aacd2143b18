// Stand-in for the IDE's BrowserFamily: the kinds of browsers.
package com.intellij.ide.browsers;

public enum BrowserFamily {
  CHROME
}
