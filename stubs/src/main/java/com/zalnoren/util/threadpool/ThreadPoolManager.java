// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.threadpool;

/**
 * The thread pool service, looked up in the OSGi registry under this interface name.
 * This stand-in provides no implementation.
 */
public interface ThreadPoolManager {

  /** Runs the job on a pooled thread with normal priority. */
  void execute(Runnable job, String name) throws IllegalArgumentException;

  /** Runs the job on a pooled thread with the given priority. */
  void execute(Runnable job, int priority, String name) throws IllegalArgumentException;

  /**
   * Starts the job at once, on a new thread if no pooled thread is free.
   *
   * @return true if a pooled thread runs the job
   */
  boolean executeNoDelay(Runnable job, int priority, String name) throws IllegalArgumentException;

  /**
   * Runs the job only if a pooled thread is free.
   *
   * @return true if the job was started
   */
  boolean executeIfFree(Runnable job, int priority, String name) throws IllegalArgumentException;

  /** Resets the pool. */
  void reset();
}
