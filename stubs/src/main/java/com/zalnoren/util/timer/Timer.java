// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.timer;

/**
 * The timer service, registered in the OSGi registry under this interface name.
 */
public interface Timer {

  /**
   * Notifies the listener once, on a timer thread, after the given delay.
   * Adding the same (listener, event) pair again replaces the pending notification.
   *
   * @param listener the listener to call
   * @param priority the thread priority for the call (Thread.MIN_PRIORITY..Thread.MAX_PRIORITY)
   * @param type the timer type; 0 is a one-shot notification (the only type)
   * @param delay the delay in milliseconds
   * @param event the event code passed to listener.timer(int)
   */
  void addNotifyListener(TimerListener listener, int priority, int type, long delay, int event);

  /**
   * Cancels the pending notification of the (listener, event) pair, if any.
   *
   * @param listener the listener
   * @param event the event code
   */
  void removeListener(TimerListener listener, int event);
}
