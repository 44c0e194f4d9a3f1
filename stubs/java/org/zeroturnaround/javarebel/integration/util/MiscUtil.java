// Stand-in for the host's API: strings that name objects in the log.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String dumpToString(Object o) {
    return identityToString(o) + " " + o;
  }
}
