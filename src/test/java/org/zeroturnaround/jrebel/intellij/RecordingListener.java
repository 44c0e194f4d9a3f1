/*
 * Turns each callback into one line in a list for the tests, with recursion fixed when the
 * listener is built. The list is synchronized because events may be added from another thread than
 * the one polling in await. toString and contains on that list hold its lock, so the tests can
 * read it while events arrive.
 */
package org.zeroturnaround.jrebel.intellij;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;

/**
 * Records each event as a line such as "add /path", "dirty null" or "failure".
 */
class RecordingListener implements FileEventListener {

  final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  private final boolean recursive;

  RecordingListener(boolean recursive) {
    this.recursive = recursive;
  }

  /**
   * Waits until the event has come, failing after 30 seconds.
   */
  void await(String event) throws InterruptedException {
    // Polls every 50 ms; on timeout the assertion message lists the events seen so far.
    long end = System.currentTimeMillis() + 30000;
    while (!events.contains(event)) {
      assertTrue("no '" + event + "' in " + events, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  @Override
  public boolean isRecursive() {
    // The registry reads this to decide whether events below the listener's subdirectories reach
    // it, as the flat cases in MessageRulesTest show.
    return recursive;
  }

  @Override
  public void onFileAdd(File file) {
    events.add("add " + file);
  }

  @Override
  public void onFileRemove(File file) {
    events.add("remove " + file);
  }

  @Override
  public void onFileChange(File file) {
    events.add("change " + file);
  }

  @Override
  public void onFileDirty(File file) {
    events.add("dirty " + file);
  }

  @Override
  public void onFailure() {
    events.add("failure");
  }
}
