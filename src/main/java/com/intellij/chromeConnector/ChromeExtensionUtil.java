/*
 * Detects whether one of several browsers is running and supplies the hyperlink listener that
 * notifications use to open the extension store page. On Unix-like systems it probes the
 * SingletonLock file in each known profile directory under the user's home. On other systems it
 * scans the command lines of all processes through winp. The listener sends links with an empty
 * description to the store page and leaves the rest to default hyperlink handling.
 */
package com.intellij.chromeConnector;

import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileSystemUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.util.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jvnet.winp.WinProcess;
import org.jvnet.winp.WinpException;

public final class ChromeExtensionUtil {
  private static final Logger LOG = Logger.getInstance(ChromeExtensionUtil.class);
  @NonNls
  private static final String URL = "https://chrome.google.com/webstore/detail/jetbrains-ide-support/hmhgeddbohgjknpmjagkdomcpobmllji";

  private ChromeExtensionUtil() { }

  public static boolean isChromeRunning() {
    if (SystemInfo.isUnix) {
      String[] files;
      if (SystemInfo.isMac) {
        // These paths are appended to the user home, so they resolve under the user's own Library
        // folder.
        files = new String[]{
          "/Library/Application Support/Google/Chrome",
          "/Library/Application Support/Google/Chrome Canary",
          "/Library/Application Support/Chromium",
          "/Library/Application Support/Yandex/YandexBrowser",
          "/Library/Application Support/com.operasoftware.Opera"
        };
      }
      else {
        files = new String[]{
          "/.config/google-chrome",
          "/.config/chromium"
        };
      }
      for (String file : files) {
        if (isChromeRunningUnderUnix(file)) {
          return true;
        }
      }
    }
    else {
      // A process whose command line cannot be read throws WinpException and is skipped; any
      // substring match counts, so a full path ending in "chrome.exe" matches.
      for (WinProcess process : WinProcess.all()) {
        try {
          String commandLine = process.getCommandLine();
          if (commandLine.contains("chrome.exe") || commandLine.contains("browser.exe") || commandLine.contains("opera.exe")) {
            return true;
          }
        }
        catch (WinpException ignored) {
        }
      }
    }

    return false;
  }

  @SuppressWarnings("Duplicates")
  private static boolean isChromeRunningUnderUnix(String profilePath) {
    // For example, home "/home/u" plus "/.config/chromium" gives
    // "/home/u/.config/chromium/SingletonLock".
    File file = new File(SystemProperties.getUserHome() + profilePath, "SingletonLock");
    // Outside macOS a symbolic link at this path counts as running, with no lock attempt.
    if (!SystemInfo.isMac && FileSystemUtil.isSymLink(file)) {
      return true;
    }
    else if (!file.exists()) {
      return false;
    }

    try {
      FileLock lock = null;
      // The file is opened for writing because an exclusive tryLock needs a writable channel.
      RandomAccessFile in = new RandomAccessFile(file, "rw");
      try {
        // A null result means another process holds the lock, so the browser is taken as running;
        // getting the lock means nobody holds it.
        lock = in.getChannel().tryLock();
        if (lock == null) {
          return true;
        }
        else {
          return false;
        }
      }
      catch (OverlappingFileLockException e) {
        // Thrown when this JVM already holds an overlapping lock on the file, which is also
        // treated as running.
        return true;
      }
      finally {
        // The nested finally closes the file even if releasing the lock throws.
        try {
          if (lock != null) {
            lock.release();
          }
        }
        finally {
          in.close();
        }
      }
    }
    catch (IOException e) {
      // Any I/O failure while opening or locking is logged and reported as not running.
      LOG.error(e);
      return false;
    }
  }

  /**
   * Acts both as a Swing hyperlink listener and as a notification listener, so the same link logic
   * serves both.
   */
  public static class ExtLinkListener extends BrowserHyperlinkListener implements NotificationListener {
    private final WebBrowser browser;
    @Nullable private final Project project;

    public ExtLinkListener(final @NotNull WebBrowser browser, final @Nullable Project project) {
      this.browser = browser;
      this.project = project;
    }

    @Override
    protected void hyperlinkActivated(final HyperlinkEvent e) {
      // A link with an empty description opens the store page in the given browser and project;
      // any other link falls through to the base behaviour.
      if (StringUtil.isEmpty(e.getDescription())) {
        BrowserLauncher.getInstance().browse(URL, browser, project);
      }
      else {
        super.hyperlinkActivated(e);
      }
    }

    @Override
    public void hyperlinkUpdate(final @NotNull Notification notification, final @NotNull HyperlinkEvent event) {
      // Only ACTIVATED events act; entered and exited events are ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        hyperlinkActivated(event);
      }
    }
  }
}
