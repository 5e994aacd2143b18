/*
 * Checks how the connector decides that Chrome is running and how it leads the user to the IDE
 * Support extension. The home directory is pointed at a temporary one so the Chromium profile lock
 * can be created or removed at will, and the lock counts only when it is a symbolic link. Opening
 * a page then waits for Chrome and reports the missing extension. Once a browser announces an
 * older extension version, the connector reports it out of date and connects.
 */
package com.intellij.chromeConnector;

import com.intellij.idea.Chromium;
import com.intellij.idea.Ide;
import com.jetbrains.browserConnection.BrowserQualifier;
import com.jetbrains.browserConnection.ChromeExtension;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

public class ChromeConnectorTest {
  @Test
  public void promptsAndLinks() throws Exception {
    Path home = Files.createTempDirectory("home");
    Path lock = Files.createDirectories(home.resolve(".config/chromium")).resolve("SingletonLock");
    String oldHome = System.setProperty("user.home", home.toString());
    try (Ide ide = new Ide()) {
      assertEquals(false, ChromeExtensionUtil.isChromeRunning());
      // a lock file left by a browser that ended
      Files.createFile(lock);
      assertEquals(false, ChromeExtensionUtil.isChromeRunning());
      Files.delete(lock);
      // Only the link itself is made; its target need not exist for the browser to count as
      // running.
      Files.createSymbolicLink(lock, new File("host-1").toPath());
      assertEquals(true, ChromeExtensionUtil.isChromeRunning());
      assertEquals("true false", new ChromeConnector().canHandle(BrowserQualifier.CHROME) + " " + new ChromeConnector().canHandle(BrowserQualifier.FIREFOX));

      ide.run("open " + Chromium.resource("chromium/page.html")).expect("Status: Waiting for connection - Waiting for Chrome to connect to port \\d+");
      ide.expect("Notification: Chrome needs the IDE Support extension");
      ide.expect("Open in browser: https://chrome.google.com/webstore/");
      try (Chromium chromium = new Chromium("about:blank")) {
        new ChromeExtension(chromium.port, "0.4.2");
        ide.expect("Notification: The IDE Support extension is out of date");
        ide.expect("Open in browser: https://chrome.google.com/webstore/");
        ide.expect("Status: Connected");
      }
    }
    finally {
      System.setProperty("user.home", oldHome);
    }
  }
}
