// Stand-in for the IDE's WebBrowserManager: the configured browsers (one Chrome here).
package com.intellij.ide.browsers;

import org.jetbrains.annotations.Nullable;

public class WebBrowserManager {
  private static final WebBrowserManager INSTANCE = new WebBrowserManager();
  private final WebBrowser chrome = new WebBrowser(BrowserFamily.CHROME, "Chrome");

  public static WebBrowserManager getInstance() {
    return INSTANCE;
  }

  @Nullable
  public WebBrowser getFirstBrowser(BrowserFamily family) {
    return family == BrowserFamily.CHROME ? chrome : null;
  }
}
