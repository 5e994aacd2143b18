// Stand-in for the IDE's BrowserLauncher: prints the link it would open.
package com.intellij.ide.browsers;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class BrowserLauncher {
  private static final BrowserLauncher INSTANCE = new BrowserLauncher();

  public static BrowserLauncher getInstance() {
    return INSTANCE;
  }

  public void browse(String url, @Nullable WebBrowser browser, @Nullable Project project) {
    System.out.println("Open in browser: " + url);
  }
}
