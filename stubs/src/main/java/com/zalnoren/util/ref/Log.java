// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.ref;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A bundle log that writes to the console. Levels follow LogService: 1 error, 2 warning, 3 info, 4 debug.
 * A message is written if its level is at most the log level or the print level (the console stands
 * in for the log service as well).
 */
public class Log {

  private static final int ERROR = 1;
  private static final int WARNING = 2;
  private static final int INFO = 3;
  private static final int DEBUG = 4;
  private static final String[] NAMES = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

  private final String source;
  private volatile int logLevel = WARNING;
  private volatile int printLevel = ERROR;
  private volatile boolean closed;

  /**
   * @param bc the context of the logging bundle; may be null
   */
  public Log(BundleContext bc) {
    Bundle b = bc != null ? bc.getBundle() : null;
    String name = b != null ? b.getSymbolicName() : null;
    source = name != null ? name : "log";
  }

  /** Stops logging; later messages are dropped. */
  public void close() {
    closed = true;
  }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  /** @return the configured level the log starts with; setLogLevel(getLogLevel()) goes back to it */
  public int getLogLevel() {
    return WARNING;
  }

  public void setPrintLevel(int level) {
    printLevel = level;
  }

  /** @return the configured print level the log starts with */
  public int getPrintLevel() {
    return ERROR;
  }

  /** Writes a measurement line; the callers decide when to measure. */
  public void measure(String message) {
    if (!closed) {
      write(System.out, "MEASURE", message, null);
    }
  }

  public void debug(String message, Throwable t) {
    log(DEBUG, message, t);
  }

  public void info(String message) {
    log(INFO, message, null);
  }

  public void warning(String message, Throwable t) {
    log(WARNING, message, t);
  }

  public void error(String message, Throwable t) {
    log(ERROR, message, t);
  }

  private void log(int level, String message, Throwable t) {
    if (!closed && (level <= logLevel || level <= printLevel)) {
      write(level <= WARNING ? System.err : System.out, NAMES[level], message, t);
    }
  }

  private void write(PrintStream out, String level, String message, Throwable t) {
    synchronized (out) {
      out.println("[" + source + "] " + level + ": " + message);
      if (t != null) {
        t.printStackTrace(out);
      }
    }
  }
}
