package com.intellij.idea;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/**
 * A headless Chromium with remote debugging on a free port, opened on a URL; close() ends it.
 */
public class Chromium implements AutoCloseable {
  public final int port;
  private final Process process;
  private final File profile;

  public Chromium(String url) throws Exception {
    port = freePort();
    profile = Files.createTempDirectory("chromium").toFile();
    process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                                 "--disable-background-networking", "--disable-component-update", "--disable-sync",
                                 "--user-data-dir=" + profile, "--remote-debugging-port=" + port, url)
      .redirectErrorStream(true).redirectOutput(new File(profile, "log")).start();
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
    process.destroy();
    process.waitFor();
  }
}
