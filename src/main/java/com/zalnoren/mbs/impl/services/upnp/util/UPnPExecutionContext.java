package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.timer.TimerListener;

/**
 * Gives the UPnP stack its timers. UPnPOSGiExecutionContext takes them from
 * the OSGi Timer service.
 */
public interface UPnPExecutionContext {

    void start();

    void stop();

    /**
     * Notifies the listener once, after the given time, with the given event type.
     */
    void addTimerListener(TimerListener listener, int eventType, long notifyAfterMilis);

    void removeTimerListener(TimerListener listener, int eventType);
}
