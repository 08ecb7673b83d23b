// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.timer;

/**
 * Receives Timer notifications.
 */
public interface TimerListener {

  /**
   * Called on a timer thread when a registered delay has passed.
   *
   * @param event the event code given at registration
   */
  void timer(int event);
}
