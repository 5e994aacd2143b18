// Stand-in for the IDE's WebBrowserConnectorBundle: the browser connection's messages. A link
// without an address (href="") leads to the extension's page.
package com.jetbrains.browserConnection;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class WebBrowserConnectorBundle {
  /**
   * Fixed English texts in this stub; the IDE's bundle loads its messages from a properties
   * resource bundle.
   */
  private static final Map<String, String> MESSAGES = new HashMap<String, String>();

  static {
    MESSAGES.put("chrome.extension.required.title", "{0} needs the IDE Support extension");
    MESSAGES.put("chrome.extension.required", "To debug JavaScript in {0}, <a href=\"\">install the IDE Support extension</a>");
    MESSAGES.put("chrome.update.extension.title", "The IDE Support extension is out of date");
    MESSAGES.put("chrome.update.extension.0.4", "<a href=\"\">Update the IDE Support extension</a> to version 0.5 or later");
    MESSAGES.put("chrome.waiting.for.connection", "Waiting for {0} to connect to port {1,number,#}. Is the <a href=\"\">IDE Support extension</a> installed?");
    MESSAGES.put("chrome.balloon.waiting.for.connection", "{0} has not connected to port {1,number,#} yet. Is the <a href=\"\">IDE Support extension</a> installed?");
    MESSAGES.put("chrome.cannot.connect", "Cannot connect to the browser tab");
  }

  public static String message(String key, Object... params) {
    String pattern = MESSAGES.get(key);
    return pattern == null ? key : MessageFormat.format(pattern, params);
  }
}
