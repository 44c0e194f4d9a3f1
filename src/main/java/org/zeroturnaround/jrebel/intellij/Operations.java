/*
 * String tokens naming the operations in watcher messages: control messages such as MESSAGE, REMAP
 * and UNWATCHEABLE, then the file event kinds that processChange maps to listener callbacks.
 */
package org.zeroturnaround.jrebel.intellij;

public interface Operations {
  public static final String GIVEUP = "GIVEUP";
  public static final String RESET = "RESET";
  public static final String UNWATCHEABLE = "UNWATCHEABLE";
  public static final String REMAP = "REMAP";
  public static final String MESSAGE = "MESSAGE";

  public static final String CREATE = "CREATE";
  public static final String DELETE = "DELETE";
  public static final String STATS = "STATS";
  public static final String CHANGE = "CHANGE";
  public static final String DIRTY = "DIRTY";
  public static final String RECDIRTY = "RECDIRTY";
}
