// Stand-in for the IDE's HttpVirtualFile: a file at a remote URL. The stand-in IDE never
// downloads it: it has no contents; equal when the URLs are.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;

public class HttpVirtualFile extends VirtualFile {
  private final String url;
  private final RemoteFileInfo fileInfo = new RemoteFileInfo();

  public HttpVirtualFile(String url) {
    this.url = url;
  }

  @Override
  public String getName() {
    return url.substring(url.lastIndexOf('/') + 1);
  }

  @Override
  public String getPath() {
    return url;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public byte[] contentsToByteArray() {
    return new byte[0];
  }

  public RemoteFileInfo getFileInfo() {
    return fileInfo;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof HttpVirtualFile && url.equals(((HttpVirtualFile)o).url);
  }

  @Override
  public int hashCode() {
    return url.hashCode();
  }

  public static class RemoteFileInfo {
    public RemoteFileState getState() {
      // Fixed here; the IDE's state advances as the download proceeds.
      return RemoteFileState.DOWNLOADING_NOT_STARTED;
    }
  }
}
