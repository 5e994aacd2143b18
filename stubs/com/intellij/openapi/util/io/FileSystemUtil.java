// Stand-in for the IDE platform's FileSystemUtil: symbolic links.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileSystemUtil {
  public static boolean isSymLink(@NotNull File file) {
    return Files.isSymbolicLink(file.toPath());
  }

  /**
   * The real path the link (or chain of links) leads to; null when the path does not exist or
   * cannot be resolved.
   */
  @Nullable
  public static String resolveSymLink(@NotNull String path) {
    try {
      return new File(path).toPath().toRealPath().toString();
    }
    catch (IOException e) {
      return null;
    }
  }
}
