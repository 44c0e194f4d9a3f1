// Stand-in for the host's API: keeps the file-system monitors that plug-ins register with the host.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSystemMonitorIntegrationFactory {

  private static final FileSystemMonitorIntegrationFactory instance = new FileSystemMonitorIntegrationFactory();

  private final List<FileSystemMonitor> monitors = new CopyOnWriteArrayList<FileSystemMonitor>();

  public static FileSystemMonitorIntegrationFactory getInstance() {
    return instance;
  }

  public void registerFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.add(monitor);
  }

  public void removeFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.remove(monitor);
  }

  /**
   * The monitor in use: the registered one of the highest priority, or null when there is none.
   */
  public FileSystemMonitor getFileSystemMonitor() {
    FileSystemMonitor result = null;
    for (FileSystemMonitor monitor : monitors) {
      if (result == null || monitor.getPriority() > result.getPriority()) {
        result = monitor;
      }
    }
    return result;
  }
}
