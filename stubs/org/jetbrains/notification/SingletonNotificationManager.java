// Stand-in for the IDE's SingletonNotificationManager: shows one notification of a group at a
// time; the stand-in IDE prints it, and "clicks" its link at once.
package org.jetbrains.notification;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.event.HyperlinkEvent;

public class SingletonNotificationManager {
  public SingletonNotificationManager(String groupId, NotificationType type, @Nullable NotificationListener defaultListener) {
  }

  public boolean notify(String title, String content, @Nullable NotificationListener listener, @Nullable Project project) {
    System.out.println("Notification: " + title + ": " + content);
    int link = content.indexOf("<a href=\"") + 9;
    if (listener != null && link > 8) {
      listener.hyperlinkUpdate(new Notification(), new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, content.substring(link, content.indexOf('"', link))));
    }
    return true;
  }
}
