/*
 * Callback for a file system event; FileWatcher implements it by recording the event time.
 */
package org.zeroturnaround.jrebel.intellij;

public interface FSEventListener {
  void fsEventHappened();
}
