// Stand-in for the host's API: the plug-in contract of the agent that loads this plug-in.
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
