/*
 * Runs the native fsnotifier process as a file system monitor and keeps its watched roots in step
 * with the registered listeners. init locates the executable, wraps an IntelliJProcessListener in
 * a ComposerMessageRegistry and starts the process; its stdout feeds that registry and its stderr
 * is logged. register resolves a root path, records it in the registry and, when the watcher needs
 * a new root, writes the full list as ROOTS, each path, then '#'. A daemon thread per process
 * waits for it to end, tears it down and restarts it unless destroy has set isShuttingDown, with a
 * limited number of launch attempts.
 */
package org.zeroturnaround.jrebel.intellij;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.ExecUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;

public class FileWatcher
  implements FileSystemMonitor, FSEventListener {

  //================================ FIELDS =====================================
  //----------------------------- static ----------------------------------------
  private static Logger log = LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX);
  private static final String ROOTS_COMMAND = "ROOTS";
  private static final String EXIT_COMMAND = "EXIT";
  /**
   * startupProcess compares the count before incrementing it, so launches 1 through 11 proceed and
   * the 12th throws.
   */
  private static final int MAX_PROCESS_LAUNCH_ATTEMPT_COUNT = 10;

  // For tests measures the time it took for watchers to respond
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  /**
   * Longest time a test-mode registration waits for the watcher to answer a root reset.
   */
  private static final int TEST_MODE_TIMEOUT_IN_MILLIS = 45000;

  //----------------------------- private ---------------------------------------
  private final Lock lock = new Lock();

  private volatile File myExecutable = null;
  private volatile Process process = null;
  private volatile BufferedWriter writer = null;
  private volatile OutputReader stdoutReader = null;
  private volatile OutputReader stderrReader = null;
  private volatile ComposerMessageRegistry adapter;
  /**
   * Counts launches; debuggerDetached decrements it so a deliberate kill does not use up an
   * attempt.
   */
  private volatile int startAttemptCount = 0;
  private volatile boolean isShuttingDown = false;
  /**
   * Set when the watcher's root list must be resent; resetRoots clears it under the monitor before
   * writing.
   */
  private volatile boolean haveNewListeners = false;
  /**
   * Start time of a test-mode registration that timed out, or -1; resume logs the delay and resets
   * it.
   */
  private volatile long notifyRegisterDone = -1;

  private final RegistrationLatch registrationLatch = new RegistrationLatch();

  //================================ METHODS ====================================
  //----------------------------- private ---------------------------------------
  private File getExecutable(File tmpDir) {
    // Lookup order: the IDE watcher path property as a complete file, then the executable name
    // inside the directory from the rebel property, then the 32-bit name there on amd64, then a
    // copy cached in tmpDir, extracted from the class path resource when it is absent.
    String path = ConfigurationFactory.getInstance().getProperty(FSNotifyPlugin.IDEA_WATCHER_EXECUTABLE_PATH);
    if (path != null && new File(path).exists()) {
      return new File(path);
    }

    path = ConfigurationFactory.getInstance().getProperty(FSNotifyPlugin.REBEL_WATCHER_EXECUTABLE_PATH);
    if (path != null && new File(path, getExecutableName(false)).exists()) {
      return new File(path, getExecutableName(false));
    }
    // Use 32-bit executable on Amd64 in case there is no 64-bit one
    if (path != null && EnvironmentUtil.isAmd64() && new File(path, getExecutableName(false, false)).exists()) {
      return new File(path, getExecutableName(false, false));
    }

    File file = new File(tmpDir, getExecutableName(false));

    boolean hasFile = file.exists();
    if (!hasFile) {
      URL url = getClass().getClassLoader().getResource(getExecutableName(true));
      if (url != null) {
        try {
          // The resource is copied to a temp file in the same directory and renamed only after it
          // is marked executable; if the rename fails, hasFile stays false and the method ends in
          // the exception below.
          File tmpFile = File.createTempFile(file.getName(), "tmp", file.getParentFile());
          FileUtil.copyAndClose(url.openStream(), tmpFile);
          ExecUtil.setExecutable(tmpFile);
          tmpFile.renameTo(file);
          hasFile = file.exists();
        } catch (Exception e) {
          log.error("Failed to write native library to cache " + getExecutableName(false) + " with URL " + url, e);
        }
      }
    } else {
      log.info("Using old executable from {}", file);
    }

    try {
      if (hasFile) {
        return file.getCanonicalFile();
      }
    } catch (IOException e) {
      log.error("Failed to load native library from cache " + getExecutableName(false), e);
    }

    throw new RuntimeException("File watcher is not supported on this platform");
  }

  private static String getExecutableName(boolean inJar) {
    return getExecutableName(EnvironmentUtil.isAmd64(), inJar);
  }

  /**
   * For example, 64-bit Windows gives fsnotifier64.exe, or win/fsnotifier64.exe for the class path
   * resource; on aarch64 Linux the isAmd64 flag has no effect.
   */
  private static String getExecutableName(boolean isAmd64, boolean inJar) {
    if (EnvironmentUtil.isWindows()) {
      return (inJar ? "win/" : "") + (isAmd64 ? "fsnotifier64.exe" : "fsnotifier.exe");
    } else if (EnvironmentUtil.isMac()) {
      return (inJar ? "mac/" : "") + "fsnotifier";
    } else if (EnvironmentUtil.isLinux()) {
      if (EnvironmentUtil.isAarch64()) {
        return (inJar ? "linux/aarch64/" : "") + "fsnotifier";
      }
      return (inJar ? "linux/" : "") + (isAmd64 ? "fsnotifier64" : "fsnotifier");
    } else {
      throw new RuntimeException("User has an unknown OS");
    }
  }

  /**
   * Launches the executable and wires up its three streams; with restart set and roots already
   * registered, it resends them before the reader threads start.
   */
  private void startupProcess(boolean restart) throws IOException {
    if (startAttemptCount++ > MAX_PROCESS_LAUNCH_ATTEMPT_COUNT) {
      log.warn("File watcher cannot be started");
      throw new IOException("Can't launch process anymore");
    }
    log.info("Starting file watcher: {}", myExecutable);

    // The process, writer and readers are published together under the monitor that
    // shutdownProcess and resetRoots also hold when they read these fields.
    synchronized (this) {
      if (isShuttingDown) {
        log.warn("This really is a shutdown!");
        return;
      }
      process = Runtime.getRuntime().exec(new String[]{myExecutable.getAbsolutePath()});
      writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
      stdoutReader = new OutputReader(process.getInputStream(), adapter.getMessageListener());
      stderrReader = new OutputReader(process.getErrorStream(), new ErrorListener());
      log.info("Process: {}", MiscUtil.identityToString(process));

      // Each process gets its own monitoring thread, which tears it down and restarts the watcher
      // when that process exits.
      startShutdownOnTermination(process);

      // An empty watch list needs no ROOTS message, so the resend on restart is skipped.
      restart = restart && adapter.getWatchList().size() > 0;
    }

    if (restart) {
      try {
        // Forces resetRoots to write, even when no registration has flagged a change since the old
        // process ended.
        haveNewListeners = true;
        resetRoots();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        FileSystemMonitorIntegrationFactory.getInstance().removeFileSystemMonitor(this);
      }
    }
    synchronized (this) {
      // A concurrent shutdown of this process may already have cleared the readers, and then they
      // are not started.
      if (stdoutReader != null && stderrReader != null) {
        stdoutReader.start();
        stderrReader.start();
      }
    }
  }

  private void startShutdownOnTermination(Process process) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Give the process some time before waiting for its termination
          Thread.sleep(5000);
          try {
            int exitCode = process.waitFor();
            log.info("FSNotifier terminated with: " + exitCode + " on " + MiscUtil.identityToString(process));
          } finally {
            // Runs whether or not waitFor returns normally; shutdownProcess ignores a process that
            // is no longer the current one.
            shutdownProcess(process);
          }
        } catch (InterruptedException e) {
          log.warn(e.getMessage(), e);
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          log.warn("Unexpected exception from file watcher", e);
        }
      }
    });
    t.setName("rebel-fsnotify-ShutdownOnTermination");
    t.setDaemon(true);
    t.start();
  }

  private void shutdownProcess(Process process)
    throws InterruptedException {
    BufferedWriter writer;
    OutputReader stdoutReader;
    OutputReader stderrReader;

    synchronized (this) {
      // Tears down only the current process, and only once: the first caller clears the fields,
      // and later calls for the same process return here.
      if (this.process != process || process == null) {
        return;
      }

      this.process = null;
      writer = this.writer;
      this.writer = null;
      stdoutReader = this.stdoutReader;
      this.stdoutReader = null;
      stderrReader = this.stderrReader;
      this.stderrReader = null;
    }

    // Send exit to process
    synchronized (writer) {
      try {
        writeLine(writer, EXIT_COMMAND);
      } catch (IOException e) {
        // Ignore, we cannot write it into pipe
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

    if (stderrReader != null) {
      stderrReader.stop();
    }
    stdoutReader.stop();
    try {
      process.getOutputStream().close();
    } catch (IOException e) {
      if (!isShuttingDown) {
        log.trace(e.getMessage(), e);
      }
    } finally {
      try {
        process.destroy();
      } catch (Throwable e) {
        // ignore
      }
    }

    try {
      // Take a break to take some breath :)
      if (!isShuttingDown) {
        Thread.sleep(1000);
        startupProcess(true);
      }
    } catch (IOException e) {
      log.error("Watcher terminated and attempt to restart has failed. Exiting watching thread.", e);
      FileSystemMonitorIntegrationFactory.getInstance().removeFileSystemMonitor(this);
    }
  }

  /**
   * Logs the line at info level in test mode and at trace level otherwise; with a null writer it
   * only logs.
   */
  private void writeLine(BufferedWriter writer, String line)
    throws IOException {
    if (TEST_MODE) {
      log.info("<< {}", line);
    } else {
      log.trace("<< {}", line);
    }
    if (writer != null) {
      writer.write(line);
      writer.newLine();
      writer.flush();
    }
  }

  //----------------------------- internal --------------------------------------

  @Override
  public void init(File tmpDir)
    throws Exception {
    // Cleared so that an init after destroy allows restarts again.
    isShuttingDown = false;

    myExecutable = getExecutable(tmpDir);
    adapter = new ComposerMessageRegistry(new IntelliJProcessListener(this, this));
    try {
      // Retried once after 100 ms; a second failure propagates out of init.
      startupProcess(false);
    } catch (IOException e) {
      log.info("Will retry, failed with: " + e, e);
      Thread.sleep(100);
      startupProcess(false);
    }
    log.info("IntelliJ Native file watcher is operational.");
  }

  @Override
  public synchronized void destroy() {
    try {
      log.info("destroy");
      isShuttingDown = true;
      shutdownProcess(process);
      if (adapter != null) {
        adapter.clearAll();
        adapter = null;
      }
    } catch (InterruptedException e) {
      log.warn(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean register(File watchedRoot, FileEventListener listener) {
    // Without a running process no watch can be added, and the caller gets false.
    if (process == null) {
      log.info("Skipping adding watch, no handler");
      return false;
    }
    try {
      if (TEST_MODE) {
        lock.lock();
      }
      return doRegister(watchedRoot, listener);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return false;
    } finally {
      if (TEST_MODE) {
        lock.unlock();
      }
    }
  }

  private boolean doRegister(File watchedRoot, FileEventListener listener)
    throws InterruptedException {
    FileEventListener notifyOnSpecificFile = listener;

    StopWatch sw = log.createStopWatch("IntelliJFSNotify#registerListener");
    try {
      if (!watchedRoot.isDirectory()) {
        // For a file such as /src/A.java the root becomes /src, and the listener is wrapped
        // together with the name A.java.
        notifyOnSpecificFile = new FileNameAwareListener(notifyOnSpecificFile, watchedRoot.getName());
        watchedRoot = watchedRoot.getParentFile();

      }
      String path;
      try {
        // On Windows a path not yet in the registry is resolved through symlinks with toRealPath,
        // falling back to the canonical path; other systems and known paths use the canonical
        // path, and any failure falls back to the absolute path.
        if (EnvironmentUtil.isWindows() && !adapter.hasPath(watchedRoot.getAbsolutePath())) {
          File current = watchedRoot.getCanonicalFile();

          try {
            path = current.toPath().toRealPath().toString();
            // A result that starts with two backslashes is a UNC network path; it only causes a
            // warning and is still registered.
            if (path.startsWith("\\\\")) {
              log.warn("Encountered a strange path, FileWatcher is likely not going to work: {} (resolved from {})", path, watchedRoot);
            }
          } catch (IOException e) {
            log.warn("Resolving symlink for {} failed, using canonical path", current, e);
            path = watchedRoot.getCanonicalPath();
          }
        } else {
          path = watchedRoot.getCanonicalPath();
        }
      } catch (Exception e) {
        log.warn("Getting the canonical path of {} failed", watchedRoot);
        path = watchedRoot.getAbsolutePath();
      }
      // Checked again under the monitor, because the process may have stopped while the path was
      // being resolved.
      synchronized (this) {
        // process is stopped, skip registering
        if (process == null) {
          return false;
        }

        IntelliJProcessListener.RegistrationResult r = adapter.register(path, notifyOnSpecificFile);

        // An existing registration needs no change to the watcher's root list.
        if (!r.addedNewListener()) {
          log.info("Skipping adding watch, path to listener already registered");
          return true;
        }

        // On Windows only a newly added drive triggers a resend; elsewhere a new watch root or a
        // pending reset in the registry does. The |= keeps a flag set by an earlier call that has
        // not been sent yet.
        if (EnvironmentUtil.isWindows()) {
          haveNewListeners |= r.addedNewHddDrive();
        } else {
          haveNewListeners |= adapter.needsReset() || r.addedNewWatchRoot();
        }

        if (TEST_MODE) {
          log.info("Adding new file listener " + MiscUtil.dumpToString(notifyOnSpecificFile) + " for " + watchedRoot +
                   " is new root : " + haveNewListeners + " is recursive : " + notifyOnSpecificFile.isRecursive());
        }
      }
      return registerListenersInternal();
    } finally {
      sw.stop();
    }
  }

  /**
   * Resends the roots when flagged and counts the request in the latch; in test mode it then
   * blocks until resume balances the count or the timeout runs out. Returns false only when
   * writing to the process failed, after the process has been torn down.
   */
  private boolean registerListenersInternal() throws InterruptedException {
    if (haveNewListeners) {
      StopWatch sw = log.createStopWatch("resetRoots");
      try {
        if (resetRoots()) {
          registrationLatch.onRequestSent();
        } else {
          return true;
        }
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        shutdownProcess(process);
        return false;
      } finally {
        sw.stop();
      }
      // In test mode wait till the watcher responds
      if (TEST_MODE) {
        long time = System.currentTimeMillis();
        registrationLatch.waitUntilResponse(TEST_MODE_TIMEOUT_IN_MILLIS);
        log.info(Thread.currentThread().getName() + " waited for unwatchable for " + (System.currentTimeMillis() - time) + " ms");
        // A wait within 10 ms of the limit counts as timed out, e.g. 44995 ms; the start time is
        // kept so resume can report the eventual delay.
        if (System.currentTimeMillis() - time + 10 > TEST_MODE_TIMEOUT_IN_MILLIS) {
          log.warn("Registering file system events took to long in thread '" + Thread.currentThread().getName() +
                   "' we might get failing tests");
          notifyRegisterDone = time;
          return true;
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Balances one onRequestSent in the latch, which wakes test-mode registrations, and reports how
   * late the answer was if a wait had timed out.
   */
  public void resume() {
    log.info("resume");
    registrationLatch.onResponseReceived();

    if (notifyRegisterDone > 0) {
      log.warn("Finally some life signs from fsnotify, it took: " + (System.currentTimeMillis() - notifyRegisterDone) + " ms");
      notifyRegisterDone = -1;
    }
  }

  /**
   * Returns false without writing when nothing changed, the registry is gone, or there is no
   * writer. Otherwise it clears the mapping and writes ROOTS, every watched path and a closing '#'
   * as one block.
   */
  private boolean resetRoots()
    throws IOException {
    List<String> lines = new ArrayList<>();
    //reset command to flush all entries
    lines.add(ROOTS_COMMAND);
    BufferedWriter writer;
    synchronized (this) {
      // Without a writer the process is being restarted, and the restart sends all roots.
      writer = this.writer;
      if (!haveNewListeners || adapter == null || writer == null) {
        return false;
      }

      if (TEST_MODE) {
        log.info("Reset roots {}", Thread.currentThread().getName());
      }
      // Cleared while the monitor is held, so a register that sets the flag again afterwards
      // causes another resend.
      haveNewListeners = false;
      adapter.clearMapping();
      lines.addAll(adapter.getWatchList());
    }
    lines.add("#");
    synchronized (writer) {
      for (String line : lines) {
        writeLine(writer, line);
      }
    }
    return true;
  }

  @Override
  public synchronized boolean unregister(FileEventListener listener) {
    // After destroy there is nothing left to remove, and that counts as success.
    if (adapter == null) {
      return true;
    }
    return adapter.unregister(listener);
  }

  @Override
  public int getPriority() {
    return 100;
  }

  @Override
  public String getSystemParameterName() {
    return "rebel.fsnotify.intellij";
  }

  //================================ INNER CLASSES ==============================

  private static class ErrorListener
    implements MessageListener {

    @Override
    public void onMessage(String line) {
      log.warn("stderr: {}", line);
    }
  }

  /**
   * Non-reentrant mutex built on wait and notifyAll: lock blocks while the flag is set, and unlock
   * wakes all waiters to check the flag again.
   */
  private static class Lock {
    boolean locked = false;

    final Object lock = new Object();

    void lock()
      throws InterruptedException {
      synchronized (lock) {
        while (locked) {
          lock.wait();
        }
        locked = true;
      }
    }

    void unlock() {
      synchronized (lock) {
        locked = false;
        lock.notifyAll();
      }
    }
  }

  /**
   * Kills the current process so its termination thread restarts it with all roots, and marks
   * everything dirty in the registry. The decrement offsets the launch attempt that the restart
   * will use.
   */
  public void debuggerDetached() {
    ComposerMessageRegistry adapter = this.adapter;
    Process process = this.process;
    if (process != null && adapter != null) {
      startAttemptCount--;
      // kill the process, will be restarted
      process.destroy();
      adapter.allDirty();
    }
  }

  public long getLastEventTime() {
    return lastEventTime;
  }

  /**
   * Counts root resets sent minus responses received. waitUntilResponse returns once the count is
   * zero or the deadline passes, recomputing the remaining time after each wakeup; with a 45000 ms
   * timeout and a wakeup at 20000 ms it waits up to 25000 ms more.
   */
  private static class RegistrationLatch {

    private int counter = 0;

    public synchronized void onRequestSent() {
      counter++;
      notifyAll();
    }

    public synchronized void waitUntilResponse(long timeoutMillis) throws InterruptedException {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (counter != 0) {
        long waitTime = end - System.currentTimeMillis();
        if (waitTime <= 0) {
          break;
        }
        wait(waitTime);
      }
    }

    public synchronized void onResponseReceived() {
      counter--;
      notifyAll();
    }
  }

  /**
   * Written by fsEventHappened and read by getLastEventTime; volatile makes the latest value
   * visible across threads.
   */
  private volatile long lastEventTime;
  @Override
  public void fsEventHappened() {
    lastEventTime = System.currentTimeMillis();
  }
}
