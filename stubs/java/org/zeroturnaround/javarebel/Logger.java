// Stand-in for the host's API: a logger with {} placeholders, handed on to SLF4J; a trailing
// Throwable among the arguments is logged with its stack trace.
package org.zeroturnaround.javarebel;

public class Logger {

  private final org.slf4j.Logger delegate;

  Logger(org.slf4j.Logger delegate) {
    this.delegate = delegate;
  }

  public boolean isEnabled() {
    return delegate.isErrorEnabled();
  }

  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  public void trace(String message, Object... args) {
    delegate.trace(message, args);
  }

  public void info(String message, Object... args) {
    delegate.info(message, args);
  }

  public void warn(String message, Object... args) {
    delegate.warn(message, args);
  }

  public void error(String message, Object... args) {
    delegate.error(message, args);
  }

  public void error(Throwable e) {
    delegate.error(String.valueOf(e.getMessage()), e);
  }

  /**
   * An error that the user should see; the stand-in has no console of its own besides the log.
   */
  public void errorEcho(String message) {
    delegate.error(message);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(delegate, name);
  }
}
