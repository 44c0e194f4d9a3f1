/*
 * Callback that receives each trimmed output line read by OutputReader.
 */
package org.zeroturnaround.jrebel.intellij;

public interface MessageListener {
  void onMessage(String line);
}
