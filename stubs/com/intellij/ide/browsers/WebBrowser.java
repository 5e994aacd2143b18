// Stand-in for the IDE's WebBrowser: a configured browser.
package com.intellij.ide.browsers;

public class WebBrowser {
  private final BrowserFamily family;
  private final String name;

  public WebBrowser(BrowserFamily family, String name) {
    this.family = family;
    this.name = name;
  }

  public BrowserFamily getFamily() {
    return family;
  }

  public String getName() {
    return name;
  }
}
