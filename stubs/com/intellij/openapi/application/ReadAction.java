// Stand-in for the IDE's ReadAction: takes the read lock (there is none in the stand-in IDE).
package com.intellij.openapi.application;

public class ReadAction {
  private static final AccessToken TOKEN = new AccessToken();

  public static AccessToken start() {
    return TOKEN;
  }
}
