/*
 * Reads a stream as UTF-8 text on its own daemon thread. It hands each line, trimmed, to a
 * MessageListener until the stream ends or fails, then closes the reader. The constructor only
 * prepares the thread, so start() must be called to begin reading.
 */
package org.zeroturnaround.jrebel.intellij;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public final class OutputReader implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(FSNotifyPlugin.PRODUCT_PREFIX);
  private final BufferedReader reader;
  private volatile boolean isStopped = false;
  private final Thread thread;
  private final MessageListener listener;

  public OutputReader(InputStream stream, MessageListener listener) throws IOException {
    this.listener = listener;
    this.reader = new BufferedReader(createInputStreamReader(stream));
    this.thread = new Thread(this);
    thread.setName("rebel-fsnotify-OutputReader");
    thread.setDaemon(true);
    // NORM_PRIORITY + 4 is 9, one below the maximum of 10.
    thread.setPriority(Thread.NORM_PRIORITY + 4);
  }

  public void start() {
    thread.start();
  }

  @Override
  public void run() {
    try {
      String line = null;
      while((line = reader.readLine() ) != null) {
        listener.onMessage(line.trim());
      }
    } catch (Exception e) {
      // stop() only sets this flag and does not interrupt a blocked read; it keeps an error raised
      // after stopping out of the log.
      if(!isStopped) {
        log.error(e);
      }
    } finally {
      close(reader);
    }
  }

  public void stop() {
    this.isStopped = true;
  }

  private static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch(IOException e) {
      /* ignore */
    }
  }

  private InputStreamReader createInputStreamReader(InputStream stream) {
    return new InputStreamReader(stream, StandardCharsets.UTF_8);
  }
}
