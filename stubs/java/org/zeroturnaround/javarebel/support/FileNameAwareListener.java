// Stand-in for the host's API: watches one file through a listener on its directory.
package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;

/**
 * Passes add, remove and change on to the parent only for a file of the given name; dirty and
 * failure are passed on as they come.
 */
public class FileNameAwareListener implements FileEventListener {

  private final FileEventListener parent;
  private final String fileName;

  public FileNameAwareListener(FileEventListener parent, String fileName) {
    this.parent = parent;
    this.fileName = fileName;
  }

  public FileEventListener getParent() {
    return parent;
  }

  @Override
  public boolean isRecursive() {
    return false;
  }

  @Override
  public void onFileAdd(File file) {
    if (fileName.equals(file.getName())) {
      parent.onFileAdd(file);
    }
  }

  @Override
  public void onFileRemove(File file) {
    if (fileName.equals(file.getName())) {
      parent.onFileRemove(file);
    }
  }

  @Override
  public void onFileChange(File file) {
    if (fileName.equals(file.getName())) {
      parent.onFileChange(file);
    }
  }

  @Override
  public void onFileDirty(File file) {
    parent.onFileDirty(file);
  }

  @Override
  public void onFailure() {
    parent.onFailure();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FileNameAwareListener)) {
      return false;
    }
    FileNameAwareListener other = (FileNameAwareListener) o;
    return parent.equals(other.parent) && fileName.equals(other.fileName);
  }

  @Override
  public int hashCode() {
    return parent.hashCode() * 31 + fileName.hashCode();
  }
}
