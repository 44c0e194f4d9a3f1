// Stand-in for the host's API: file helpers.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

  public static void copyAndClose(InputStream in, File target) throws IOException {
    try {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      in.close();
    }
  }
}
