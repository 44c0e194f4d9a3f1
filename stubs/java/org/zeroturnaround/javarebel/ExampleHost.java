// Stand-in for the host agent's part, as an example and no more: loads the plug-in, starts the
// file-system monitor that it registered and prints the events on the paths given on the command
// line until the end of standard input.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.nio.file.Files;

import org.zeroturnaround.jrebel.intellij.FSNotifyPlugin;

public class ExampleHost {

  public static void main(String[] args) throws Exception {
    new FSNotifyPlugin();
    FileSystemMonitor monitor = FileSystemMonitorIntegrationFactory.getInstance().getFileSystemMonitor();
    if (monitor == null) {
      System.err.println("The plug-in registered no file-system monitor");
      System.exit(1);
    }
    monitor.init(Files.createTempDirectory("fsnotify").toFile());
    for (String path : args) {
      // a directory is watched with all below it, a file alone
      monitor.register(new File(path).getAbsoluteFile(), new PrintingListener());
    }
    while (System.in.read() != -1) {
      // runs until the end of input
    }
    monitor.destroy();
  }

  private static class PrintingListener implements FileEventListener {

    @Override
    public boolean isRecursive() {
      return true;
    }

    @Override
    public void onFileAdd(File file) {
      System.out.println("add " + file);
    }

    @Override
    public void onFileRemove(File file) {
      System.out.println("remove " + file);
    }

    @Override
    public void onFileChange(File file) {
      System.out.println("change " + file);
    }

    @Override
    public void onFileDirty(File file) {
      System.out.println(file == null ? "dirty" : "dirty " + file);
    }

    @Override
    public void onFailure() {
      System.out.println("failure");
    }
  }
}
