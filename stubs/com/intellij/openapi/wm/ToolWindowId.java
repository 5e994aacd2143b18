// Stand-in for the IDE's ToolWindowId: ids of the IDE's tool windows.
package com.intellij.openapi.wm;

public class ToolWindowId {
  public static final String DEBUG = "Debug";
}
