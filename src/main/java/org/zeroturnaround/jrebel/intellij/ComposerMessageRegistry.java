/*
 * Turns the watcher's line-by-line output into operation and argument pairs for an
 * IntelliJProcessListener, and forwards every other registry call to that listener unchanged. A
 * line that matches a known operation name is held as the pending event, and the next line that is
 * not an operation is delivered with it as the argument. GIVEUP removes the listener's monitor and
 * marks this instance dead, after which every later message is dropped.
 */
package org.zeroturnaround.jrebel.intellij;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Parses the watcher output into operations and passes them to the process listener registry.
 */
public class ComposerMessageRegistry implements IntelliJProcessRegistry, MessageListener, Operations {

  private static final Logger log = LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX);

  //================================ FIELDS =====================================
  //----------------------------- private ---------------------------------------
  private final Collection<String> operations;
  private final IntelliJProcessListener registry;

  /**
   * Operation waiting for its argument line, or null when none is pending.
   */
  private String lastEvent;
  /**
   * Volatile so that a GIVEUP seen on the reader thread stops processing on any thread that calls
   * onMessage afterwards.
   */
  private volatile boolean dead = false;
  /**
   * Because && binds tighter than ||, raw lines are logged in test mode on Linux, or when info
   * logging is on and rebel.log.fsnotify is true.
   */
  private final boolean logRaw = FSNotifyPlugin.TEST_MODE && EnvironmentUtil.isLinux() ||
                                 log.isInfoEnabled() && ConfigurationFactory.getInstance().getBoolean("rebel.log.fsnotify");

  //================================ CONSTRUCTORS ===============================
  { // init
    // Any line in this set starts a new event; every other line is treated as an argument.
    operations = new HashSet<>(
        Arrays.asList(GIVEUP, RESET, UNWATCHEABLE, REMAP, MESSAGE, CREATE, DELETE, STATS, CHANGE, DIRTY, RECDIRTY)
    );
  }

  public ComposerMessageRegistry(IntelliJProcessListener registry) {
    this.registry = registry;
  }

  //================================ METHODS ====================================
  //----------------------------- public ----------------------------------------

  /**
   * Event reported
   */
  public void onMessage(String message) {
    if (dead) {
      return;
    }
    if (logRaw) {
      log.info(">> {}", message);
    }
    if (GIVEUP.equals(message)) {
      log.warn("Native file watcher gives up to operate on this platform");
      FileSystemMonitorIntegrationFactory.getInstance().removeFileSystemMonitor(registry.getMonitor());
      dead = true;
      return;
    }
    // all operations
    if (operations.contains(message)) {
      // An operation that never got an argument is flushed with a null argument, e.g. CREATE
      // followed by DELETE sends (CREATE, null) and then holds DELETE.
      if (lastEvent != null) {
        registry.onMessage(lastEvent, null);
      }
      lastEvent = message;
    }
    // message part?
    else {
      if (lastEvent != null) {
        registry.onMessage(lastEvent, message);
        // After UNWATCHEABLE or REMAP the operation stays pending, so each following line is sent
        // with it until a '#' line ends the list.
        if ((lastEvent.equals(UNWATCHEABLE) || lastEvent.equals(REMAP)) && !"#".equals(message)) {
          // allow extra lines after unwatcheable message
        } else {
          lastEvent = null;
        }
      } else {
        // A line with no pending operation is passed on with a null operation.
        registry.onMessage(null, message);
      }
    }
  }

  public List<String> getWatchList() {
    return registry.getWatchList();
  }

  public void clearMapping() {
    registry.clearMapping();
  }

  public void clearAll() {
    registry.clearAll();
  }

  public boolean hasPath(String path) {
    return registry.hasPath(path);
  }

  public boolean unregister(FileEventListener listener) {
    return registry.unregister(listener);
  }

  public IntelliJProcessListener.RegistrationResult register(String path, FileEventListener listener) {
    return registry.register(path, listener);
  }

  public boolean needsReset() {
    return registry.needsReset();
  }

  public void allDirty() {
    registry.allDirty();
  }

  /**
   * FileWatcher feeds the process's standard output to the listener returned here, so this
   * instance parses it.
   */
  public MessageListener getMessageListener() {
    return this;
  }
}
