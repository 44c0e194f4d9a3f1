// Stand-in for the host's API: notifications shown in the user's IDE.
package org.zeroturnaround.javarebel;

public interface IDENotifications {

  enum IDENotificationLevel {
    WARN
  }

  enum IDENotificationType {
    FSNOTIFY
  }

  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);
}
