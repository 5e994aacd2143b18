// Stand-in for the IDE's FileNameMatcher: a file name pattern.
package com.intellij.openapi.fileTypes;

public interface FileNameMatcher {
  boolean accept(String fileName);
}
