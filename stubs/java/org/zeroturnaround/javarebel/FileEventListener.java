// Stand-in for the host's API: receives the file-system events of one watched root.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {

  boolean isRecursive();

  void onFileAdd(File file);

  void onFileRemove(File file);

  void onFileChange(File file);

  /**
   * Something under the root changed in a way that was not reported file by file; null when all of
   * it may have.
   */
  void onFileDirty(File file);

  void onFailure();
}
