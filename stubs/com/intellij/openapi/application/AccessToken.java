// Stand-in for the IDE's AccessToken: a held lock; the stand-in IDE has no read/write lock.
package com.intellij.openapi.application;

public class AccessToken {
  public void finish() {
  }
}
