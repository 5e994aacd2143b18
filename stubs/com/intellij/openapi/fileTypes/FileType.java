// Stand-in for the IDE's FileType: the kind of a file (JavaScriptFileType or UNKNOWN here).
package com.intellij.openapi.fileTypes;

public class FileType {
  public static final FileType UNKNOWN = new FileType("UNKNOWN");

  private final String name;

  protected FileType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
