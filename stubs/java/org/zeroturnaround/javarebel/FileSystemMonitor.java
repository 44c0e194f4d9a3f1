// Stand-in for the host's API: a file-system monitor that the host starts and registers roots with.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileSystemMonitor {

  void init(File tmpDir) throws Exception;

  void destroy();

  boolean register(File watchedRoot, FileEventListener listener);

  boolean unregister(FileEventListener listener);

  int getPriority();

  String getSystemParameterName();
}
