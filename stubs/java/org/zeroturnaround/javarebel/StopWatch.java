// Stand-in for the host's API: times one operation and logs how long it took at trace level.
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final org.slf4j.Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(org.slf4j.Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.trace("{} took {} us", name, (System.nanoTime() - start) / 1000);
  }
}
