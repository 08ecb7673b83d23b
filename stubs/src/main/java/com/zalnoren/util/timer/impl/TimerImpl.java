// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.timer.impl;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * A Timer on one daemon thread of a ScheduledThreadPoolExecutor. Each (listener, event) pair has at
 * most one pending notification.
 */
public class TimerImpl implements Timer {

  private final ScheduledThreadPoolExecutor executor;
  /** Key -> the pending Entry of that (listener, event) pair. */
  private final HashMap pending = new HashMap();
  private boolean stopped;

  public TimerImpl() {
    executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "Timer");
        t.setDaemon(true);
        return t;
      }
    });
    executor.setRemoveOnCancelPolicy(true);
  }

  public void addNotifyListener(TimerListener listener, int priority, int type, long delay, int event) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    Key key = new Key(listener, event);
    Entry entry = new Entry(key, priority);
    synchronized (pending) {
      if (stopped) {
        throw new IllegalStateException("Timer is stopped");
      }
      Entry old = (Entry) pending.put(key, entry);
      if (old != null) {
        old.future.cancel(false);
      }
      entry.future = executor.schedule(entry, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }
  }

  public void removeListener(TimerListener listener, int event) {
    synchronized (pending) {
      Entry old = (Entry) pending.remove(new Key(listener, event));
      if (old != null) {
        old.future.cancel(false);
      }
    }
  }

  /** Cancels all pending notifications and ends the timer thread. */
  public void stop() {
    synchronized (pending) {
      stopped = true;
      pending.clear();
    }
    executor.shutdownNow();
  }

  /** A (listener, event) pair; the listener is compared by identity. */
  private static final class Key {
    final TimerListener listener;
    final int event;

    Key(TimerListener listener, int event) {
      this.listener = listener;
      this.event = event;
    }

    public boolean equals(Object o) {
      return o instanceof Key && ((Key) o).listener == listener && ((Key) o).event == event;
    }

    public int hashCode() {
      return System.identityHashCode(listener) * 31 + event;
    }
  }

  private final class Entry implements Runnable {
    final Key key;
    final int priority;
    ScheduledFuture future;

    Entry(Key key, int priority) {
      this.key = key;
      this.priority = priority;
    }

    public void run() {
      synchronized (pending) {
        // replaced or removed meanwhile
        if (pending.get(key) != this) {
          return;
        }
        pending.remove(key);
      }
      Thread t = Thread.currentThread();
      t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
      try {
        key.listener.timer(key.event);
      } catch (Throwable e) {
        System.err.println("[Timer] listener " + key.listener + " failed on event " + key.event + ": " + e);
        e.printStackTrace();
      }
    }
  }
}
