package org.zeroturnaround.jrebel.intellij;

import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;

public interface IntelliJProcessRegistry {

  /**
   * Returned by register; each flag tells whether that one call added something new, so callers
   * can act only on what changed.
   */
  public interface RegistrationResult {

    boolean addedNewHddDrive();
    
    boolean addedNewWatchRoot();

    boolean addedNewListener();
  }

  void allDirty();

  void clearAll();

  boolean hasPath(String path);

  boolean needsReset();

  boolean unregister(FileEventListener listener);

  /**
   * The list is raw, so its element type is not fixed by this interface.
   */
  List getWatchList();

  /**
   * Register given listener for the given path to monitor.
   * @param path string representing a part of file system to monitor.
   * @param listener file event listener.
   * @return registration result.
   */
  RegistrationResult register(String path, FileEventListener listener);

  void clearMapping();
  
  MessageListener getMessageListener();

}
