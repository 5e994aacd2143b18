// Stand-in for the IDE's RemoteFileState: how far a remote file is downloaded.
package com.intellij.openapi.vfs.impl.http;

public enum RemoteFileState {
  DOWNLOADING_NOT_STARTED, DOWNLOADED
}
