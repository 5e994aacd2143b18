// Stand-in for the IDE's LightVirtualFile: a file whose text is only in memory.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String name;
  private final CharSequence content;

  public LightVirtualFile(CharSequence content) {
    this("", content);
  }

  public LightVirtualFile(String name, CharSequence content) {
    this.name = name;
    this.content = content;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPath() {
    return "/" + name;
  }

  @Override
  public String getUrl() {
    return "mock://" + getPath();
  }

  @Override
  public byte[] contentsToByteArray() {
    // Always UTF-8; the platform's LightVirtualFile encodes with the file's own charset.
    return content.toString().getBytes(StandardCharsets.UTF_8);
  }
}
