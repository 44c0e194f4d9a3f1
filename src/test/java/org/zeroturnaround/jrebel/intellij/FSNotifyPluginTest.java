/*
 * Checks that constructing FSNotifyPlugin registers a FileWatcher with the process-wide monitor
 * factory. It also checks that a new instance registers nothing while
 * rebel.fsnotify_intellij_plugin is false.
 */
package org.zeroturnaround.jrebel.intellij;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;

public class FSNotifyPluginTest {

  @Test
  public void registersFileWatcherUnlessDisabled() {
    FileSystemMonitorIntegrationFactory factory = FileSystemMonitorIntegrationFactory.getInstance();
    new FSNotifyPlugin();
    FileSystemMonitor monitor = factory.getFileSystemMonitor();
    assertTrue(monitor instanceof FileWatcher);
    // The factory is a singleton, so without this removal the first watcher would still be
    // returned and the assertNull below would fail.
    factory.removeFileSystemMonitor(monitor);

    System.setProperty("rebel.fsnotify_intellij_plugin", "false");
    try {
      new FSNotifyPlugin();
      assertNull(factory.getFileSystemMonitor());
    } finally {
      // Cleared in finally so that the disabling value cannot reach later tests in the same JVM,
      // even when the assertion fails.
      System.clearProperty("rebel.fsnotify_intellij_plugin");
    }
  }
}
