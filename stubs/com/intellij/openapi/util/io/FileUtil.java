// Stand-in for the IDE platform's FileUtil: the file helpers the plug-in calls.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

public class FileUtil {
  /**
   * Reads all the text, then closes the reader.
   */
  @NotNull
  public static String loadTextAndClose(@NotNull Reader reader) throws IOException {
    try {
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[8192];
      int count;
      while ((count = reader.read(buffer)) != -1) {
        builder.append(buffer, 0, count);
      }
      return builder.toString();
    }
    finally {
      reader.close();
    }
  }

  @NotNull
  public static String loadFile(@NotNull File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @NotNull
  public static String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /**
   * A new empty directory in the system's temporary directory, named prefix + random + suffix.
   */
  @NotNull
  public static File createTempDirectory(@NotNull String prefix, @NotNull String suffix) throws IOException {
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    for (int i = 0; i < 100; i++) {
      File dir = new File(tempDir, prefix + Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE) + suffix);
      if (dir.mkdir()) {
        return dir;
      }
    }
    throw new IOException("Cannot create a directory in " + tempDir);
  }
}
