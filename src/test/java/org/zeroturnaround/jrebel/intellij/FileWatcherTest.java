/*
 * Runs FileWatcher against the fsnotifier executable under the stubs folder and checks the events
 * that real temporary files produce in RecordingListener instances. The tests cover recursive,
 * single-file and flat roots, unregistering and destroy. They also check how init finds the
 * executable: through the IDEA path property, through a directory named by the Rebel property, or
 * in the cache directory passed to init. The last test covers the restart after debuggerDetached.
 * After each test the watcher is destroyed and both path properties are cleared.
 */
package org.zeroturnaround.jrebel.intellij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Runs FileWatcher with the watcher stand-in stubs/fsnotifier.
 */
public class FileWatcherTest {

  /**
   * Resolved once against the working directory of the test run, so setUp and copyWatcher both use
   * the same absolute path.
   */
  private static final File FSNOTIFIER = new File("stubs/fsnotifier").getAbsoluteFile();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new test object for each test method, so each test gets a fresh watcher, which
   * tearDown destroys.
   */
  private final FileWatcher watcher = new FileWatcher();

  @Before
  public void setUp() {
    // Each test starts with the IDEA property naming the executable; findsTheWatcherProgram clears
    // it to reach the other lookups.
    System.setProperty(FSNotifyPlugin.IDEA_WATCHER_EXECUTABLE_PATH, FSNOTIFIER.getPath());
  }

  @After
  public void tearDown() {
    // This also runs after tests that have already called destroy themselves.
    watcher.destroy();
    System.clearProperty(FSNotifyPlugin.IDEA_WATCHER_EXECUTABLE_PATH);
    // Only findsTheWatcherProgram sets this property; clearing it here keeps a failure partway
    // through that test from leaking it.
    System.clearProperty(FSNotifyPlugin.REBEL_WATCHER_EXECUTABLE_PATH);
  }

  @Test
  public void watchesDirectoriesAndFiles() throws Exception {
    File tree = tmp.newFolder("tree");
    File sub = new File(tree, "sub");
    File flat = tmp.newFolder("flat");
    File flatSub = new File(flat, "inner");
    File single = write(new File(tmp.newFolder("single"), "A.java"), "a");
    // The subfolders exist before registering, so the tree root sees a file two levels down and
    // the flat root can show that a file in inner is not reported.
    assertTrue(sub.mkdir() && flatSub.mkdir());

    watcher.init(tmp.newFolder("cache"));
    RecordingListener treeListener = new RecordingListener(true);
    RecordingListener fileListener = new RecordingListener(true);
    RecordingListener flatListener = new RecordingListener(false);
    // Three kinds of root: a directory with a recursive listener, a lone file, and a directory
    // with a non-recursive listener.
    assertTrue(watcher.register(tree, treeListener));
    assertTrue(watcher.register(single, fileListener));
    assertTrue(watcher.register(flat, flatListener));

    File file = write(new File(sub, "B.java"), "b");
    treeListener.await("add " + file);
    append(file, "c");
    treeListener.await("change " + file);
    assertTrue(file.delete());
    treeListener.await("remove " + file);

    // The sibling is written before single changes, so a filter that let other names through would
    // most likely show the sibling by the time the change arrives.
    File sibling = write(new File(single.getParentFile(), "C.java"), "c");
    append(single, "b");
    fileListener.await("change " + single);
    assertFalse(fileListener.events.toString().contains(sibling.getPath()));

    // The deep file is written before the direct one, so once the direct add is seen, a recursive
    // flat root would most likely have reported the deep file as well.
    File deep = write(new File(flatSub, "D.java"), "d");
    File direct = write(new File(flat, "E.java"), "e");
    flatListener.await("add " + direct);
    assertFalse(flatListener.events.toString().contains(deep.getPath()));

    // unregistered: a listener registered after it hears what it no longer does
    watcher.unregister(treeListener);
    RecordingListener later = new RecordingListener(true);
    // The same root is registered again with a new listener; it must hear new files while the
    // unregistered listener hears nothing more.
    assertTrue(watcher.register(tree, later));
    File next = write(new File(sub, "F.java"), "f");
    later.await("add " + next);
    assertFalse(treeListener.events.toString().contains(next.getPath()));

    watcher.destroy();
    File gone = write(new File(sub, "G.java"), "g");
    // Nothing can be awaited for an event that must not arrive, so the test waits a fixed second
    // before checking.
    Thread.sleep(1000);
    assertFalse(later.events.toString().contains(gone.getPath()));
  }

  @Test
  public void findsTheWatcherProgram() throws Exception {
    // With no IDEA property and an empty cache directory, init finds no program and must throw
    // with this message.
    System.clearProperty(FSNotifyPlugin.IDEA_WATCHER_EXECUTABLE_PATH);
    try {
      watcher.init(tmp.newFolder("empty"));
      fail();
    } catch (RuntimeException e) {
      assertEquals("File watcher is not supported on this platform", e.getMessage());
    }

    // on amd64 the 32-bit name is taken when there is no 64-bit one
    File dir = tmp.newFolder("dir");
    copyWatcher(new File(dir, "fsnotifier"));
    System.setProperty(FSNotifyPlugin.REBEL_WATCHER_EXECUTABLE_PATH, dir.getPath());
    assertWatches(tmp.newFolder("cache1"));
    watcher.destroy();

    System.clearProperty(FSNotifyPlugin.REBEL_WATCHER_EXECUTABLE_PATH);
    File cache = tmp.newFolder("cache2");
    // With neither property set, init looks in the cache directory it is given, under fsnotifier64
    // on amd64 and fsnotifier elsewhere.
    copyWatcher(new File(cache, EnvironmentUtil.isAmd64() ? "fsnotifier64" : "fsnotifier"));
    assertWatches(cache);
  }

  @Test
  public void restartsAfterDebuggerDetached() throws Exception {
    File tree = tmp.newFolder("tree");
    watcher.init(tmp.newFolder("cache"));
    RecordingListener listener = new RecordingListener(true);
    assertTrue(watcher.register(tree, listener));

    long before = watcher.getLastEventTime();
    File file = write(new File(tree, "A.java"), "a");
    listener.await("add " + file);
    assertTrue(watcher.getLastEventTime() > before);

    // The listener is expected to hear its whole root reported dirty, which the callback receives
    // as a null file.
    watcher.debuggerDetached();
    assertTrue(listener.events.contains("dirty null"));
    listener.events.clear();

    // the watcher comes back with the same roots
    long end = System.currentTimeMillis() + 30000;
    while (!listener.events.contains("change " + file)) {
      assertTrue("no restart: " + listener.events, System.currentTimeMillis() < end);
      assertTrue(file.setLastModified(System.currentTimeMillis()));
      Thread.sleep(200);
    }
  }

  private void assertWatches(File tmpDir) throws Exception {
    watcher.init(tmpDir);
    File tree = tmp.newFolder();
    RecordingListener listener = new RecordingListener(true);
    assertTrue(watcher.register(tree, listener));
    File file = write(new File(tree, "A.java"), "a");
    listener.await("add " + file);
  }

  private static void copyWatcher(File target) throws IOException {
    // Files.copy does not keep the execute permission, so it is set again here.
    Files.copy(FSNOTIFIER.toPath(), target.toPath());
    assertTrue(target.setExecutable(true));
  }

  private static File write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static void append(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
  }
}
