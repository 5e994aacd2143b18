// Stand-in for the IDE's Language: a language, with the file type of its files.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;

public class Language {
  private final FileType fileType;

  public Language(FileType fileType) {
    this.fileType = fileType;
  }

  public FileType getAssociatedFileType() {
    return fileType;
  }
}
