/*
 * Keeps the table of watched directories and their file listeners, and turns operation messages
 * from a file-system watcher into listener calls. Callers register and unregister listeners on
 * recursive or flat roots, and getWatchList flattens those roots into the lines to watch.
 * onMessage routes each incoming operation. Notices are logged, REMAP and UNWATCHEABLE lines are
 * buffered until "#" and then applied as a batch, and file events are matched to listeners through
 * checkWatchable, which also follows the recorded path mappings. Unregistering, remapping and
 * event matching lock on the monitor object.
 */
package org.zeroturnaround.jrebel.intellij;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;
import org.zeroturnaround.jrebel.intellij.os.FileNormalizer;
import org.zeroturnaround.jrebel.intellij.os.Windows83FileNameNormalizer;

public class IntelliJProcessListener implements Operations {

  private static final Logger log = LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX);
  /**
   * Config switch rebel.fsnotify.nonwatchable, default true; when false, events on unwatched files
   * are dropped without the info log.
   */
  private static final boolean REPORT_NON_WATCHABLE = ConfigurationFactory.getInstance().getBoolean("rebel.fsnotify.nonwatchable", true);

  /**
   * Flags returned by register telling the caller what a registration changed: a drive not seen
   * before (Windows only), a root not already covered, or a listener not already on that root.
   */
  public static class RegistrationResult implements IntelliJProcessRegistry.RegistrationResult {
    private final boolean addedNewHddDrive;
    private final boolean addedNewWatchRoot;
    private final boolean addedNewListener;

    public RegistrationResult(boolean addedNewHddDrive, boolean addedNewWatchRoot, boolean addedNewListener) {
      this.addedNewHddDrive = addedNewHddDrive;
      this.addedNewWatchRoot = addedNewWatchRoot;
      this.addedNewListener = addedNewListener;
    }

    public boolean addedNewListener() {
      return addedNewListener;
    }

    public boolean addedNewHddDrive() {
      return addedNewHddDrive;
    }

    public boolean addedNewWatchRoot() {
      return addedNewWatchRoot;
    }
  }

  /**
   * Extensions, with their leading dot, for which an event on an unwatched file is logged; they
   * affect nothing else.
   */
  private static final Collection<String> interestingTypes;
  static {
    interestingTypes = new HashSet<String>(Arrays.asList(".java", ".class", ".jar", ".jsp", ".xml",
        ".properties", ".yml", ".tld", ".jspx", ".war", ".ear",
        ".js", ".css", ".xhtml"));
  }

  /**
   * Recursive roots in sorted order, so a root comes before every path below it; register,
   * unregister, getWatchList and checkWatchable rely on this ordering.
   */
  private final SortedMap<String, Set<FileEventListener>> recursiveWatchRoots = new TreeMap<String, Set<FileEventListener>>();
  /**
   * Directories watched without subdirectories, keyed by exact path; checkWatchable also looks up
   * a file's parent directory here.
   */
  private final Map<String, Set<FileEventListener>> flatWatchRoots = new HashMap<String, Set<FileEventListener>>();
  /**
   * On Windows, the first three characters of each watched path, such as "C:\"; register adds to
   * it and unregister rebuilds it.
   */
  private final Set<String> usedHddDrives = new HashSet<String>();
  private final FileSystemMonitor monitor;
  private final FSEventListener fsEventListener;
  /**
   * Pairs of registered and resolved paths from the last REMAP batch; checkWatchable uses them to
   * translate event paths in both directions.
   */
  private final List<Mapping> mapping = new ArrayList<Mapping>();
  private final FileNormalizer fileNameNormalizer;

  public IntelliJProcessListener(FileSystemMonitor monitor, FSEventListener fsEventListener) {
    this.monitor = monitor;
    this.fsEventListener = fsEventListener;
    // On Windows, unless rebel.windows.path.normalization is set to false, event paths go through
    // Windows83FileNameNormalizer before matching; elsewhere the default normalizer is used.
    this.fileNameNormalizer = EnvironmentUtil.isWindows() && ConfigurationFactory.getInstance().getBoolean("rebel.windows.path.normalization", true) ? new Windows83FileNameNormalizer() : new FileNormalizer.DefaultNormalizer();
  }

  /**
   * Drops all roots, drive prefixes and mappings, but leaves needsReset and the buffered batch
   * lines untouched.
   */
  public void clearAll() {
    this.recursiveWatchRoots.clear();
    this.flatWatchRoots.clear();
    this.usedHddDrives.clear();
    clearMapping();
  }

  /**
   * Adds the listener to a recursive or flat root at exactly the given path, creating that root's
   * listener set if needed.
   */
  public RegistrationResult register(String path, FileEventListener listener) {
    boolean addedNewHddDrive = false;
    boolean addedNewListener = false;
    boolean addedNewWatchRoot = false;
    if (EnvironmentUtil.isWindows()) {
      // Records the first three characters as the drive, e.g. "D:\work" gives "D:\"; a shorter
      // path is kept whole.
      addedNewHddDrive = usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
    }
    Set<FileEventListener> listeners;
    if (listener.isRecursive()) {
      listeners = recursiveWatchRoots.get(path);
      if (listeners == null) {
        listeners = new HashSet<FileEventListener>();
        this.recursiveWatchRoots.put(path, listeners);
        // The map is sorted, so any root containing path is met before path itself. If path is
        // reached first, no existing recursive root covers it and it counts as new; meeting an
        // ancestor first stops the scan with the flag false, e.g. "/a/b" stops at an existing
        // "/a".
        for (String oldPath : this.recursiveWatchRoots.keySet()) {
          if (path.equals(oldPath)) {
            addedNewWatchRoot = true;
            break;
          } else if (pathStartsWith(path, oldPath)) {
            break;
          }
        }
      }
    } else {
      listeners = flatWatchRoots.get(path);
      if (listeners == null) {
        listeners = new HashSet<FileEventListener>();
        this.flatWatchRoots.put(path, listeners);
        // A new flat root counts as new even when a recursive root already contains it.
        addedNewWatchRoot = true;
      }
    }
    // False when this listener was already on the root, since the set holds each listener once.
    addedNewListener = listeners.add(listener);

    return new RegistrationResult(addedNewHddDrive, addedNewWatchRoot, addedNewListener);
  }

  /**
   * Checks exact keys only; a path lying inside a recursive root is not reported.
   */
  public boolean hasPath(String path) {
    return this.recursiveWatchRoots.containsKey(path) || this.flatWatchRoots.containsKey(path);
  }

  /**
   * Removes the listener from every root. It returns true when a top-level recursive root
   * disappears or the listener is removed from any flat root, and a true result also sets
   * needsReset.
   */
  public boolean unregister(FileEventListener listener) {
    synchronized (monitor) {
      boolean result = false;
      Iterator<Entry<String, Set<FileEventListener>>> it = recursiveWatchRoots.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, Set<FileEventListener>> entry = it.next();
        if (entry.getValue().remove(listener)) {
          if (entry.getValue().isEmpty()) {
            String path = entry.getKey();
            // Same sorted scan as in register: an emptied root yields true only when no earlier
            // root contains it, so dropping a nested root does not change the watch list.
            for (String oldPath : recursiveWatchRoots.keySet()) {
              if (path.equals(oldPath)) {
                result = true;
                break;
              } else if (pathStartsWith(path, oldPath)) {
                break;
              }
            }
            it.remove();
          }
        }
      }
      it = flatWatchRoots.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, Set<FileEventListener>> entry = it.next();
        Iterator<FileEventListener> inner = entry.getValue().iterator();
        while (inner.hasNext()) {
          FileEventListener fileListener = inner.next();
          if (fileListener == listener) {
            inner.remove();
            result = true;
          }
          // Flat sets may hold FileNameAwareListener wrappers; those whose parent is the listener
          // are removed as well.
          if (fileListener instanceof FileNameAwareListener) {
            FileNameAwareListener nameAware = (FileNameAwareListener) fileListener;
            if (nameAware.getParent() == listener) {
              inner.remove();
              result = true;
            }
          }
          if (entry.getValue().isEmpty()) {
            it.remove();
          }
        }
      }

      // Drive prefixes are rebuilt from the remaining roots, because another root may still use
      // the same drive.
      if (EnvironmentUtil.isWindows()) {
        usedHddDrives.clear();
        for (it = recursiveWatchRoots.entrySet().iterator(); it.hasNext();) {
          String path = it.next().getKey();
          usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
        }
        for (it = flatWatchRoots.entrySet().iterator(); it.hasNext();) {
          String path = it.next().getKey();
          usedHddDrives.add(path.substring(0, Math.min(path.length(), 3)));
        }
      }
      if (result) {
        needsReset = true;
      }
      return result;
    }
  }

  /**
   * Builds the lines to watch. It adds recursive roots in sorted order, skipping any under a root
   * already kept, then flat roots not under a kept recursive root, each prefixed with "|". E.g.
   * recursive "/a", "/a/b", "/c" and flat "/a/x", "/d" give "/a", "/c", "|/d".
   */
  public List<String> getWatchList() {
    List<String> result = new ArrayList<String>();
        recursiveLoop: for (String path : recursiveWatchRoots.keySet()) {
            for (String root : result) {
                if (pathStartsWith(path, root))
                    continue recursiveLoop;
            }
            result.add(path);
        }
        List<String> lines = new ArrayList<String>(result);
        flatLoop: for (String path : flatWatchRoots.keySet()) {
            for (String root : result) {
                if (pathStartsWith(path, root))
                    continue flatLoop;
            }
            lines.add("|" + path);
        }
        return lines;
    }

  /**
   * Copies the listeners of every root under the monitor lock, so callers can run callbacks
   * without holding it.
   */
  private Set<FileEventListener> getAllListeners() {
    Set<FileEventListener> listeners = new HashSet<FileEventListener>();
    synchronized (monitor) {
      for (Set<FileEventListener> set : recursiveWatchRoots.values()) {
        listeners.addAll(set);
      }
      for (Set<FileEventListener> set : flatWatchRoots.values()) {
        listeners.addAll(set);
      }
    }
    return listeners;
  }

  /**
   * Calls onFileDirty with null instead of a file on every registered listener.
   */
  public void allDirty() {
    Set<FileEventListener> listeners = getAllListeners();

    for (FileEventListener fel : listeners) {
      fel.onFileDirty(null);
    }
  }

  public void clearMapping() {
    mapping.clear();
  }

  private volatile boolean needsReset = false;

  /**
   * Returns the flag set by unregister and clears it, so each true is seen by only one call.
   */
  public boolean needsReset() {
    boolean reset = needsReset;
    needsReset = false;
    return reset;
  }

  private void processRemap() {
    Set<Mapping> pairs = new HashSet<Mapping>();
    for (int i = 0; i < myLines.size() - 1; i = i + 2) {
      try {
        if (log.isInfoEnabled()) {
          log.info("detected symlink? " + myLines.get(i) + " -> " + myLines.get(i + 1));
        }
        String registered = new File(myLines.get(i)).getAbsolutePath();
        String resolved = new File(myLines.get(i + 1)).getAbsolutePath();
        pairs.add(new Mapping(registered, resolved));
      } catch (Exception e) {
        log.error(null, e);
      }
    }
    // The swap happens under the lock that checkWatchable also takes, so matching sees either the
    // old list or the new one.
    synchronized (monitor) {
      mapping.clear();
      mapping.addAll(pairs);
    }
  }

  /**
   * Each buffered line is a path that could not be watched. Every listener whose root is that path
   * or lies below it gets onFailure and is then unregistered.
   */
  private void processUnwatchable() {
    if (log.isTraceEnabled() && !myLines.isEmpty()) {
      log.trace("Got unwatchable event by:");
      for (String s : myLines) {
        log.trace("{}", s);
      }
    }

    for (String failedPath : myLines) {
      log.info("Failed to watch '{}'", failedPath);

      // try to determine affected listeners
      Set<FileEventListener> listeners = new HashSet<FileEventListener>(2);
      synchronized (monitor) {
        for (Entry<String, Set<FileEventListener>> thisEntry : recursiveWatchRoots.entrySet()) {
          String path = thisEntry.getKey();
          // Matches roots inside the failed path, e.g. failed "/a" matches roots "/a" and "/a/b"
          // but not "/ab".
          if (pathStartsWith(path, failedPath)) {
            listeners.addAll(thisEntry.getValue());
          }
        }
        for (Entry<String, Set<FileEventListener>> thisEntry : flatWatchRoots.entrySet()) {
          String path = thisEntry.getKey();
          if (pathStartsWith(path, failedPath)) {
            listeners.addAll(thisEntry.getValue());
          }
        }
      }

      // notify affected listeners
      for (FileEventListener listener : listeners) {
        // This runs after the lock is released, and unregister then takes the monitor lock itself.
        listener.onFailure();
        unregister(listener);
      }
    }

    // if in test mode - proceed execution
    if (FSNotifyPlugin.TEST_MODE) {
      ((FileWatcher) monitor).resume();
    }
  }

  //We check that we have a path that equals or fully has a prefix
  private boolean pathStartsWith(String path, String prefix) {
    // True when prefix equals path or is a directory containing it. The character after the prefix
    // must be a separator unless the prefix already ends with one. With "/" as separator, "/a/b"
    // under "/a" is true, "/ab" under "/a" is false, and "/a" under "/a" is true.
    return path.startsWith(prefix)
        &&
        (
              prefix.endsWith(File.separator) ||
              path.length() == prefix.length() ||
              path.charAt(prefix.length()) == File.separatorChar);
  }

  private void processChange(String path, String op) {
    if (path == null) {
      return;
    }
    // On Windows, a RECDIRTY for a bare drive root such as "C:\" marks every listener dirty with a
    // null file instead of matching roots.
    if (EnvironmentUtil.isWindows() && RECDIRTY.equals(op) && path.length() == 3 && Character.isLetter(path.charAt(0))) {
      Set<FileEventListener> listeners = new HashSet<FileEventListener>();
      synchronized (monitor) {
        for (Set<FileEventListener> set : recursiveWatchRoots.values()) {
          listeners.addAll(set);
        }
        for (Set<FileEventListener> set : flatWatchRoots.values()) {
          listeners.addAll(set);
        }
      }

      for (FileEventListener fel : listeners) {
        fel.onFileDirty(null);
      }
      return;
    }

    File file = new File(path);

    // Only events other than DIRTY and RECDIRTY also reach the flat root of the file's parent
    // directory, so a flat root gets events for files directly inside it.
    boolean checkParent = !DIRTY.equals(op) && !RECDIRTY.equals(op);
    Collection<FileEventListener> listeners = checkWatchable(file, checkParent);
    if (listeners.size() == 0) {
      // With no listener the event is dropped. It is logged only when reporting is on, the path
      // does not contain "jrebel.log" and its extension is in interestingTypes.
      if (log.isEnabled() && IntelliJProcessListener.REPORT_NON_WATCHABLE && path.indexOf("jrebel.log") == -1) {
        if (isSomeFileTypeThatInterestsUs(path)) {
          log.info("Not watchable file {} {}", op, path);
        }
      }
      return;
    }

    log.info("Event '{}' on: '{}'", op, path);
    // fsEventListener is told of each matched event before any listener callback runs.
    fsEventListener.fsEventHappened();

    // STATS and CHANGE both become onFileChange; GIVEUP or any other unknown operation reaching
    // here only produces a warning.
    if (!STATS.equals(op) && !CHANGE.equals(op)) {
      if (CREATE.equals(op)) {
        for (FileEventListener fel : listeners) {
          fel.onFileAdd(file);
        }
      } else if (DELETE.equals(op)) {
        for (FileEventListener fel : listeners) {
          fel.onFileRemove(file);
        }
      } else if (RECDIRTY.equals(op) || DIRTY.equals(op)) {
        for (FileEventListener fel : listeners) {
          fel.onFileDirty(file);
        }
      } else {
        log.warn("Unexpected operation: {} on file {}", op, path);
      }
    } else {
      for (FileEventListener fel : listeners) {
        fel.onFileChange(file);
      }
    }
  }

  /**
   * Takes the text from the last dot, dot included: "x/App.java" gives ".java" and "a.tar.gz"
   * gives ".gz"; a path without a dot is never interesting.
   */
  private boolean isSomeFileTypeThatInterestsUs(String path) {
    int dotIndex = path.lastIndexOf('.');
    if (dotIndex == -1) {
      return false;
    }
    String ext = path.substring(dotIndex);
    return interestingTypes.contains(ext);
  }

  /**
   * Collects listeners from recursive roots containing the file, recursive and flat roots at its
   * exact path, and, with checkParent, the flat root of its parent. This is done for the
   * normalized path and for every alias the mappings produce.
   */
  private Collection<FileEventListener> checkWatchable(File file, boolean checkParent) {
    Collection<FileEventListener> listeners = new HashSet<FileEventListener>(2);
    String origPath = fileNameNormalizer.getNormalizedPath(file);
    StopWatch sw = log.createStopWatch("checkWatchable");
    try {
      synchronized (monitor) {
        List<String> allPaths = new ArrayList<String>(2);
        allPaths.add(origPath);
        // Each mapping adds an alias by swapping the matching prefix. With registered
        // "/home/u/link" and resolved "/data/p", an event on "/data/p/A.java" also checks
        // "/home/u/link/A.java".
        for (Mapping map : mapping) {
          if (pathStartsWith(origPath, map.registered)) {
            allPaths.add(map.resolved + origPath.substring(map.registered.length()));
          } else if (pathStartsWith(origPath, map.resolved)) {
            allPaths.add(map.registered + origPath.substring(map.resolved.length()));
          }
        }
        for (String path : allPaths) {
          // headMap holds the keys sorting before path, which includes every ancestor root.
          // pathStartsWith then drops siblings such as "/a-b" that also sort before "/a/x".
          // headMap excludes path itself, hence the separate get below.
          for (Entry<String, Set<FileEventListener>> thisEntry : recursiveWatchRoots.headMap(path).entrySet()) {
            if (pathStartsWith(path, thisEntry.getKey())) {
              listeners.addAll(thisEntry.getValue());
            }
          }
          Set<FileEventListener> rootMatchValues = recursiveWatchRoots.get(path);
          if (rootMatchValues != null) {
            listeners.addAll(rootMatchValues);
          }

          Set<FileEventListener> values = flatWatchRoots.get(path);
          if (values != null) {
            listeners.addAll(values);
          }
          if (checkParent) {
            File parentFile = new File(path).getParentFile();
            if (parentFile != null) {
              Set<FileEventListener> parentValues = flatWatchRoots.get(parentFile.getAbsolutePath());
              if (parentValues != null) {
                listeners.addAll(parentValues);
              }
            }
          }
        }
      }
    } finally {
      // The stopwatch is stopped even when matching throws.
      sw.stop();
    }
    return listeners;
  }

  /**
   * Buffer for the current REMAP or UNWATCHEABLE batch, filled by onMessage and cleared after each
   * "#"; one buffer serves both operations.
   */
  private final List<String> myLines = new ArrayList<String>();

  /**
   * Handles each parsed operation and its line, checked in order: MESSAGE, RESET, buffered
   * batches, then file events.
   */
  public void onMessage(String operation, String line) {
    String logLine = operation + " " + line;
    if (MESSAGE.equals(operation)) {
      log.info(logLine);
      if (line != null) {
        // Messages naming the inotify instance or watch limit raise an IDE warning and an echoed
        // error; other messages are only logged.
        if (line.indexOf("Inotify+Instances+Limit") != -1) {
          IDENotificationsFactory.getInstance().notify("Filesystem notify event",
              "File system monitoring failed! Please check the logs for further details.",
              IDENotifications.IDENotificationLevel.WARN,
              IDENotifications.IDENotificationType.FSNOTIFY);
          log.errorEcho("The inotify instances limit reached. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Instances+Limit");
        } else if (line.indexOf("Inotify+Watches+Limit") != -1) {
          IDENotificationsFactory.getInstance().notify("Filesystem notify event",
              "File system monitoring failed! Please check the logs for further details.",
              IDENotifications.IDENotificationLevel.WARN,
              IDENotifications.IDENotificationType.FSNOTIFY);
          log.errorEcho("The inotify watch limit is too low. More details http://confluence.jetbrains.net/display/IDEADEV/Inotify+Watches+Limit");
        }
      }
      return;
    }
    if (RESET.equals(operation)) {
      log.info("Some notify ignore: {}", line);
      return;
    }
    if (REMAP.equals(operation) || UNWATCHEABLE.equals(operation)) {
      // lines are collected until a "#" terminator, then processed as a batch
      if ("#".equals(line)) {
        // The operation on the "#" line decides how the batch is processed, whatever operations
        // the buffered lines arrived with.
        if (REMAP.equals(operation)) {
          processRemap();
        } else {
          processUnwatchable();
        }
        myLines.clear();
      } else {
        myLines.add(line);
      }
      return;
    }
    try {
      // A failing event is logged at info level, so later messages are still handled.
      processChange(line, operation);
    } catch (Exception e) {
      log.info("Operating with '" + operation + "' on '" + line + "' failed with : " + e.getMessage(), e);
    }
  }

  public FileSystemMonitor getMonitor() {
    return monitor;
  }

  /**
   * Pair of a watched path and the path it resolves to. It has no equals, so the HashSet in
   * processRemap keeps repeated pairs.
   */
  private static class Mapping {
    public final String registered;
    public final String resolved;

    public Mapping(String registered, String resolved) {
      this.registered = registered;
      this.resolved = resolved;
    }
  }
}
