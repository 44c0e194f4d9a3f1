/*
 * Feeds the watcher program's line protocol straight to ComposerMessageRegistry, one line per
 * onMessage call, with no process started. The tests check which RecordingListener hears what. A
 * command such as CREATE or CHANGE is followed by one path, while UNWATCHEABLE and REMAP take
 * paths up to a "#" line. The FileWatcher behind the IntelliJProcessListener is read for its last
 * event time and, after GIVEUP, for its removal from the monitor factory. The last test checks how
 * Windows83FileNameNormalizer resolves names containing "~1".
 */
package org.zeroturnaround.jrebel.intellij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.jrebel.intellij.os.Windows83FileNameNormalizer;

/**
 * Feeds the watcher's lines to the registry as FileWatcher.init joins it.
 */
public class MessageRulesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final FileWatcher watcher = new FileWatcher();
  /**
   * The same watcher is passed in both positions; the tests observe it only through
   * getLastEventTime and the monitor factory.
   */
  private final ComposerMessageRegistry registry = new ComposerMessageRegistry(new IntelliJProcessListener(watcher, watcher));

  private RecordingListener register(String path, boolean recursive) {
    RecordingListener listener = new RecordingListener(recursive);
    registry.register(path, listener);
    return listener;
  }

  private void feed(String... lines) {
    for (String line : lines) {
      registry.onMessage(line);
    }
  }

  @Test
  public void unwatchableFailsTheListenersUnderThePath() {
    RecordingListener failed = register("/w/a", true);
    RecordingListener failedFlat = register("/w/a/flat", false);
    RecordingListener kept = register("/w/b", true);

    // /w/a fails its own listener and the flat one below it but not /w/b, and both roots under
    // /w/a leave the watch list.
    feed("UNWATCHEABLE", "/w/a", "#");
    assertEquals(Arrays.asList("failure"), failed.events);
    assertEquals(Arrays.asList("failure"), failedFlat.events);
    assertEquals(Arrays.asList("/w/b"), registry.getWatchList());

    feed("CREATE", "/w/a/A.java", "CREATE", "/w/b/B.java");
    // A failed listener stays silent: the later CREATE under /w/a adds nothing to it.
    assertEquals(1, failed.events.size());
    assertEquals(Arrays.asList("add /w/b/B.java"), kept.events);
  }

  @Test
  public void remapLetsEventsUnderTheRealPathThrough() {
    RecordingListener listener = register("/w/root", true);

    // The remap lets /real/A.java through but not /realm/C.java, so the real path matches by whole
    // path components, not by string prefix.
    feed("REMAP", "/w/root/link", "/real", "#", "CREATE", "/real/A.java", "CREATE", "/realm/C.java");
    assertEquals(Arrays.asList("add /real/A.java"), listener.events);

    // With the mapping cleared, paths under /real no longer reach the root's listener.
    registry.clearMapping();
    feed("CREATE", "/real/B.java");
    assertEquals(1, listener.events.size());
  }

  @Test
  public void changesAndDirtyReachTheWatchingListeners() {
    RecordingListener root = register("/w/root", true);
    RecordingListener flat = register("/w/flat", false);

    // STATS and CHANGE both arrive as change, and DIRTY and RECDIRTY both arrive as dirty for the
    // named path.
    feed("STATS", "/w/root/A.java", "CHANGE", "/w/root/sub/B.java", "DIRTY", "/w/root", "RECDIRTY", "/w/root/sub");
    assertEquals(Arrays.asList("change /w/root/A.java", "change /w/root/sub/B.java", "dirty /w/root", "dirty /w/root/sub"),
        root.events);

    // The flat listener hears DELETE as remove and hears DIRTY, but not sub/D.java, which lies
    // below its directory.
    feed("DELETE", "/w/flat/C.java", "CREATE", "/w/flat/sub/D.java", "DIRTY", "/w/flat");
    assertEquals(Arrays.asList("remove /w/flat/C.java", "dirty /w/flat"), flat.events);

    long last = watcher.getLastEventTime();
    // /w/rootless shares a string prefix with /w/root but is another directory; lines that reach
    // no listener leave the last event time unchanged.
    feed("CREATE", "/w/other/E.java", "CREATE", "/w/rootless/F.java");
    assertEquals(4, root.events.size());
    assertEquals(2, flat.events.size());
    assertEquals(last, watcher.getLastEventTime());
  }

  @Test
  public void messagesAndResetReachNoListener() {
    RecordingListener listener = register("/w/root", true);

    // A MESSAGE line about an inotify limit turns into a WARN notification of type FSNOTIFY; other
    // text does not.
    assertTrue(notificationsOf("MESSAGE", "limit, see Inotify+Watches+Limit").contains("WARN FSNOTIFY"));
    assertTrue(notificationsOf("MESSAGE", "limit, see Inotify+Instances+Limit").contains("WARN FSNOTIFY"));
    assertFalse(notificationsOf("MESSAGE", "/w/root/other text").contains("FSNOTIFY"));
    feed("RESET", "/w/root");
    assertEquals(Collections.emptyList(), listener.events);
  }

  @Test
  public void giveUpRemovesTheWatcher() {
    RecordingListener listener = register("/w/root", true);
    FileSystemMonitorIntegrationFactory.getInstance().registerFileSystemMonitor(watcher);

    // After GIVEUP the later lines reach nobody: there is no add and no failure, and the watcher
    // is gone from the factory.
    feed("GIVEUP", "CREATE", "/w/root/A.java", "UNWATCHEABLE", "/w/root", "#");
    assertNull(FileSystemMonitorIntegrationFactory.getInstance().getFileSystemMonitor());
    assertEquals(Collections.emptyList(), listener.events);
  }

  @Test
  public void watchListCollapsesCoveredRoots() {
    RecordingListener outer = register("/w/a", true);
    RecordingListener inner = new RecordingListener(true);
    // /w/a/b lies under the recursive /w/a, so it adds no root, and registering the same listener
    // again adds no listener.
    assertFalse(registry.register("/w/a/b", inner).addedNewWatchRoot());
    assertFalse(registry.register("/w/a/b", inner).addedNewListener());
    register("/w/a/flat", false);
    register("/w/flat", false);
    register("/w/b", true);
    // Roots covered by the recursive /w/a are dropped, while the flat root outside it is kept with
    // a leading "|" and listed after the recursive roots here.
    assertEquals(Arrays.asList("/w/a", "/w/b", "|/w/flat"), registry.getWatchList());

    registry.unregister(inner);
    assertFalse(registry.needsReset());
    // Removing inner leaves the roots unchanged, so no reset is needed. Removing outer drops /w/a,
    // so needsReset gives true once and false on the next call.
    registry.unregister(outer);
    assertTrue(registry.needsReset());
    assertFalse(registry.needsReset());
  }

  @Test
  public void windows83NamesAreMadeCanonical() throws Exception {
    // Canonical, so no symbolic link above the test folder makes the expected paths differ from
    // the normalized ones.
    File dir = tmp.getRoot().getCanonicalFile();
    File real = new File(dir, "real");
    File target = new File(real, "target.txt");
    assertTrue(real.mkdir() && target.createNewFile());
    File link = Files.createSymbolicLink(new File(dir, "LINK~1").toPath(), real.toPath()).toFile();
    Files.createSymbolicLink(new File(real, "F~1.txt").toPath(), target.toPath());
    File plain = Files.createSymbolicLink(new File(dir, "plain").toPath(), real.toPath()).toFile();

    Windows83FileNameNormalizer normalizer = new Windows83FileNameNormalizer();
    assertEquals(real.getPath(), normalizer.getNormalizedPath(link));
    // The link in the directory part resolves to real, but the final F~1.txt component is kept as
    // written, though it is itself a link.
    assertEquals(new File(real, "F~1.txt").getPath(), normalizer.getNormalizedPath(new File(link, "F~1.txt")));
    // A name without "~" is left as given, even though it is a symbolic link.
    assertEquals(plain.getPath(), normalizer.getNormalizedPath(plain));
  }

  /**
   * The IDE notification stand-in writes to the log, which goes to standard error.
   */
  private String notificationsOf(String... lines) {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard error is swapped for a buffer and put back in finally; the captured log is then
    // printed again so that it still shows in the test output.
    System.setErr(new PrintStream(out, true));
    try {
      feed(lines);
    } finally {
      System.setErr(err);
    }
    String log = out.toString();
    err.print(log);
    return log;
  }
}
