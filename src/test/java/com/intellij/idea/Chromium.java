package com.intellij.idea;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/**
 * A headless Chromium with remote debugging on a free port, opened on a URL; close() ends it.
 */
public class Chromium implements AutoCloseable {
  /**
   * The DevTools HTTP port; the tests also pass it to the IDE as the debug port.
   */
  public final int port;
  private final Process process;
  private final File profile;

  public Chromium(String url) throws Exception {
    port = freePort();
    // A fresh profile per instance, so runs share no browser state; close() deletes it.
    profile = Files.createTempDirectory("chromium").toFile();
    // Output and errors go to a log inside the profile, so close() removes the log with the rest.
    process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                                 "--disable-background-networking", "--disable-component-update", "--disable-sync",
                                 "--user-data-dir=" + profile, "--remote-debugging-port=" + port, url)
      .redirectErrorStream(true).redirectOutput(new File(profile, "log")).start();
    // Polls /json up to 101 times, 100 ms apart (about 10 s), until the browser answers; the last
    // failure is rethrown.
    for (int i = 0; ; i++) {
      try {
        new URL("http://127.0.0.1:" + port + "/json").openStream().close();
        return;
      }
      catch (IOException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  /**
   * Opens a tab on the URL and gives it a second to load (a tab still loading may answer commands
   * out of order); its id.
   */
  public String open(String url) throws Exception {
    // The greedy .* lets the last "id" in the reply win; if none matches, replaceAll leaves the
    // whole reply unchanged.
    String tab = devtools("new?" + url).replaceAll("(?s).*\"id\": \"([^\"]+)\".*", "$1");
    Thread.sleep(1000);
    return tab;
  }

  /**
   * Closes the tab if it is still there.
   */
  public void close(String tab) {
    try {
      devtools("close/" + tab);
    }
    catch (IOException ignored) {
    }
  }

  private String devtools(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/json/" + path).openConnection();
    // Every endpoint goes through PUT, /json/new and /json/close alike.
    connection.setRequestMethod("PUT");
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes());
    }
  }

  /**
   * Port 0 lets the OS choose a free port; the socket is closed before returning, so the caller
   * can bind it.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * The file:// URL of a test resource.
   */
  public static String resource(String path) {
    return new File("src/test/resources/" + path).getAbsoluteFile().toURI().toString().replace("file:/", "file:///");
  }

  @Override
  public void close() throws Exception {
    // Waits for the browser to exit before deleting the profile it writes to.
    process.destroy();
    process.waitFor();
    // its helper processes may still write there for a moment
    for (int i = 0; i < 20 && profile.exists(); i++) {
      delete(profile);
      Thread.sleep(100);
    }
  }

  /**
   * Depth-first, since a directory deletes only once empty; listFiles is null for a plain file, so
   * the loop is skipped. A failed delete is ignored and retried by close().
   */
  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    file.delete();
  }
}
