// Stand-in for the IDE's ToolWindowManager: prints a tool window's balloon.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

public class ToolWindowManager {
  private static final ToolWindowManager INSTANCE = new ToolWindowManager();

  public static ToolWindowManager getInstance(Project project) {
    return INSTANCE;
  }

  /**
   * Only prints the body; the tool window id, message type, icon and listener are ignored, so no
   * balloon appears.
   */
  public void notifyByBalloon(String toolWindowId, MessageType type, String htmlBody, @Nullable Icon icon, @Nullable HyperlinkListener listener) {
    System.out.println("Balloon: " + htmlBody);
  }
}
