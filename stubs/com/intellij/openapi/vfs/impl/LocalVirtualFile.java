// Implementation of the VirtualFile stand-in for a local file; equal when the paths are.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalVirtualFile extends VirtualFile {
  private final File file;

  public LocalVirtualFile(File file) {
    this.file = file.getAbsoluteFile();
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public String getPath() {
    return file.getPath().replace(File.separatorChar, '/');
  }

  @Override
  public String getUrl() {
    return "file://" + getPath();
  }

  @Override
  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  @Nullable
  @Override
  public VirtualFile getParent() {
    File parent = file.getParentFile();
    return parent == null ? null : new LocalVirtualFile(parent);
  }

  @Nullable
  @Override
  public VirtualFile findChild(String name) {
    File child = new File(file, name);
    return child.exists() ? new LocalVirtualFile(child) : null;
  }

  @Override
  public boolean isValid() {
    return file.exists();
  }

  @Nullable
  @Override
  public VirtualFile getCanonicalFile() {
    try {
      return new LocalVirtualFile(file.getCanonicalFile());
    }
    catch (IOException e) {
      return null;
    }
  }

  @Override
  public boolean isInLocalFileSystem() {
    return true;
  }

  /**
   * Equality by absolute path is needed because getParent, findChild and getCanonicalFile return a
   * new object on each call; the platform keeps one VirtualFile object per file.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof LocalVirtualFile && file.equals(((LocalVirtualFile)o).file);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }
}
