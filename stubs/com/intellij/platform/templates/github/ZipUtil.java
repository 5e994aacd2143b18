// Stand-in for the IDE's ZipUtil: unpacks a zip archive into a directory.
package com.intellij.platform.templates.github;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
  /**
   * With unwrapSingleTopLevelFolder, when all entries lie in one top-level folder, its content goes
   * straight into targetDir. The converter and processor (null here) are ignored.
   */
  public static void unzip(@Nullable ProgressIndicator progress, File targetDir, File zipArchive,
                           @Nullable Object pathConvertor, @Nullable Object contentProcessor, boolean unwrapSingleTopLevelFolder) throws IOException {
    // Progress is neither reported nor checked for cancellation here, although the platform's
    // unzip uses the indicator.
    ZipFile zipFile = new ZipFile(zipArchive);
    try {
      List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
      String prefix = "";
      if (unwrapSingleTopLevelFolder && !entries.isEmpty()) {
        String first = entries.get(0).getName();
        prefix = first.substring(0, first.indexOf('/') + 1);
        for (ZipEntry entry : entries) {
          if (!entry.getName().startsWith(prefix)) {
            prefix = "";
          }
        }
      }
      String targetPath = targetDir.getCanonicalPath() + File.separator;
      for (ZipEntry entry : entries) {
        File file = new File(targetDir, entry.getName().substring(prefix.length()));
        if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath)) {
          throw new IOException("Entry outside the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          file.mkdirs();
        }
        else {
          file.getParentFile().mkdirs();
          Files.copy(zipFile.getInputStream(entry), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    finally {
      zipFile.close();
    }
  }
}
