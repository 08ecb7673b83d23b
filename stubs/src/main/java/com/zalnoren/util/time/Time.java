// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.time;

/**
 * A millisecond tick clock. Values only make sense compared with other getTick() values.
 */
public final class Time {

  /** Wall clock at class load; the tick starts there and then follows the monotonic clock. */
  private static final long BASE_MILLIS = System.currentTimeMillis();
  private static final long BASE_NANOS = System.nanoTime();

  private Time() {
  }

  /**
   * @return the current tick in milliseconds; never goes backwards, even when the wall clock is set
   */
  public static long getTick() {
    return BASE_MILLIS + (System.nanoTime() - BASE_NANOS) / 1000000L;
  }
}
