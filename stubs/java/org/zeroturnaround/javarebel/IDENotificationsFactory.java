// Stand-in for the host's API: the IDE is a host program and is not rebuilt, so a notification is
// written to the log as a warning.
package org.zeroturnaround.javarebel;

public class IDENotificationsFactory {

  private static final Logger log = LoggerFactory.getLogger("IDENotifications");

  private static final IDENotifications instance = new IDENotifications() {
    @Override
    public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
      log.warn("IDE notification {} {}: {}: {}", level, type, title, message);
    }
  };

  public static IDENotifications getInstance() {
    return instance;
  }
}
