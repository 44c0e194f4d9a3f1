// Stand-in for the host's API: the host's logging, handed on to SLF4J.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(org.slf4j.LoggerFactory.getLogger(name));
  }
}
