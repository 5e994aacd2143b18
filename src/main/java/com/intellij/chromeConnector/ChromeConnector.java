/*
 * Decides which browsers this connector serves and prompts the user through one shared information
 * notification. It asks for the browser extension to be installed when a supported browser is
 * detected as running, and asks for an update when the reported extension version is below 0.5.
 * Both prompts attach a link listener that opens the extension page in the chosen browser.
 */
package com.intellij.chromeConnector;

import com.intellij.ide.browsers.WebBrowser;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.browserConnection.BrowserConnector;
import com.jetbrains.browserConnection.BrowserQualifier;
import com.jetbrains.browserConnection.WebBrowserConnectorBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.notification.SingletonNotificationManager;

/**
 * @see BrowserConnector
 */
class ChromeConnector extends BrowserConnector {
  /**
   * One manager instance is reused by both the install prompt and the update prompt.
   */
  private final SingletonNotificationManager notification = new SingletonNotificationManager("Browser Connection", NotificationType.INFORMATION, null);

  public boolean canHandle(@NotNull final BrowserQualifier browserQualifier) {
    // Every qualifier except FIREFOX is accepted.
    return !browserQualifier.equals(BrowserQualifier.FIREFOX);
  }

  public @NotNull ActionCallback ensureExtensionInstalled(final @NotNull WebBrowser browser, final @Nullable Project project) {
    // The prompt appears only if a browser process is detected; either way DONE is returned at
    // once, so callers never wait for the installation.
    if (ChromeExtensionUtil.isChromeRunning()) {
      notification.notify(
        WebBrowserConnectorBundle.message("chrome.extension.required.title", browser.getName()),
        WebBrowserConnectorBundle.message("chrome.extension.required", browser.getName()),
        new ChromeExtensionUtil.ExtLinkListener(browser, project), project
      );
    }
    return ActionCallback.DONE;
  }

  public void checkVersion(final @NotNull WebBrowser browser, final @Nullable String extensionVersion, final @Nullable Project project) {
    // For example "0.4.2" compares below "0.5" and triggers the prompt, while "0.5" or "1.0" do
    // not.
    if (StringUtil.compareVersionNumbers(extensionVersion, "0.5") < 0) {
      notification.notify(
        WebBrowserConnectorBundle.message("chrome.update.extension.title"),
        WebBrowserConnectorBundle.message("chrome.update.extension.0.4"),
        new ChromeExtensionUtil.ExtLinkListener(browser, project), null
      );
    }
  }
}
