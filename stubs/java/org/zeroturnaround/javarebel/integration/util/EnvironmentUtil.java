// Stand-in for the host's API: the operating system and processor this JVM runs on.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Locale;

public class EnvironmentUtil {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);

  public static boolean isWindows() {
    return OS_NAME.startsWith("windows");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }

  public static boolean isAmd64() {
    return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
  }

  public static boolean isAarch64() {
    return OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64");
  }
}
