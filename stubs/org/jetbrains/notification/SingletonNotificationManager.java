// Stand-in for the IDE's SingletonNotificationManager: shows one notification of a group at a
// time; the stand-in IDE prints it.
package org.jetbrains.notification;

import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class SingletonNotificationManager {
  public SingletonNotificationManager(String groupId, NotificationType type, @Nullable NotificationListener defaultListener) {
  }

  public boolean notify(String title, String content, @Nullable NotificationListener listener, @Nullable Project project) {
    System.out.println("Notification: " + title + ": " + content);
    return true;
  }
}
