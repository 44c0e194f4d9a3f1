// Stand-in for the host's API: process limits and executable files.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class ExecUtil {

  /**
   * This process's limit on open files; a system that reports none has no such limit.
   */
  public static int getFileHandlersLimit() {
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
      long limit = ((com.sun.management.UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount();
      return (int) Math.min(limit, Integer.MAX_VALUE);
    }
    return Integer.MAX_VALUE;
  }

  public static void setExecutable(File file) {
    file.setExecutable(true);
  }
}
