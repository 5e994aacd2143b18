// Stand-in for the IDE's BrowserConnector: the IDE's link to a browser extension.
package com.jetbrains.browserConnection;

import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.Nullable;

public abstract class BrowserConnector {
  public abstract boolean canHandle(BrowserQualifier browserQualifier);

  public abstract ActionCallback ensureExtensionInstalled(WebBrowser browser, @Nullable Project project);

  public abstract void checkVersion(WebBrowser browser, @Nullable String extensionVersion, @Nullable Project project);
}
