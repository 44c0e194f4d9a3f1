/*
 * Plugin whose constructor decides whether to register a FileWatcher as a file system monitor.
 * Nothing is registered if the plugin id is disabled in configuration, or if the file handle limit
 * is below 5000 and rebel.fsnotify.handlers is not "false". The Plugin callbacks do nothing, and
 * the descriptive getters return null.
 */
package org.zeroturnaround.jrebel.intellij;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ExecUtil;

public class FSNotifyPlugin implements Plugin {

  //================================ FIELDS =====================================
  //----------------------------- static ----------------------------------------
  public static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  public static final String REBEL_WATCHER_EXECUTABLE_PATH = "rebel.fsnotify.intellij.executable.dir";
  public static final String IDEA_WATCHER_EXECUTABLE_PATH = "idea.filewatcher.executable.path";
  public static final String PRODUCT_PREFIX = "IntelliJFSNotify";

  //================================ CONSTRUCTORS ===============================

  public FSNotifyPlugin() {
    if (!ConfigurationFactory.getInstance().isPluginEnabled(getId())) {
      return;
    }
    // Setting rebel.fsnotify.handlers to false skips the limit check, while any other value or no
    // value keeps it, so a limit of 4096 stops registration.
    if (!"false".equalsIgnoreCase(ConfigurationFactory.getInstance().getProperty("rebel.fsnotify.handlers")) && ExecUtil.getFileHandlersLimit() < 5000) {
      LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX).warn("Skipping because of file handles limits");
      return;
    }
    LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX).info("Registering IntelliJ IDE FSNotify");

    // register.
    FileSystemMonitorIntegrationFactory.getInstance().registerFileSystemMonitor(new FileWatcher());
  }

  @Override
  public void preinit() {
    // silent
  }

  /**
   * Always returns false; all of this plugin's work is done in the constructor.
   */
  @Override
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // silent
    return false;
  }

  @Override
  public final String getId() {
    return "fsnotify_intellij_plugin";
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
