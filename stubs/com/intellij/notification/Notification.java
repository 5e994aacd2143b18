// Stand-in for the IDE's Notification: a message shown in the IDE's notification area.
package com.intellij.notification;

public class Notification {
}
