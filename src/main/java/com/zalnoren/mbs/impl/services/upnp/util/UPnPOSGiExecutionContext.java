/*
 * Gives the UPnP stack timer scheduling through whichever OSGi Timer service a ServiceTracker
 * currently holds. start opens the tracker and stop closes it, so listeners can be added only
 * between those calls; before start or after stop no service is tracked and addTimerListener
 * throws IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A default implementation of the timer service access, used by the UPnP
 * stack. It automatically looks for and uses the OSGi Timer service.
 *
 *
 */
public final class UPnPOSGiExecutionContext implements UPnPExecutionContext {
    
    /**
     * Index into Logger.dbgProps, so the traces in this class are switched on by their own debug
     * property.
     */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.util.UPnPOSGiExecutionContext");

    private final ServiceTracker timerTracker;

    public UPnPOSGiExecutionContext(BundleContext bc) {
	// A null customizer makes the tracker hold the Timer service objects themselves, ready for
	// getService once opened.
	timerTracker = new ServiceTracker(bc, Timer.class.getName(), null);
    }

    public void start() {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "UPnPOSGiExecutionContext.java", 30, "UPnPOSGiExecutionContext", "start", "UPnP execution is going to start.");
        }
	timerTracker.open();
    }

    public void stop() {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "UPnPOSGiExecutionContext.java", 35, "UPnPOSGiExecutionContext", "start", "UPnP execution is going to stop.");
        }
	timerTracker.close();
    }

    public void addTimerListener(TimerListener listener, int eventType, long notifyAfterMilis) {

        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "UPnPOSGiExecutionContext.java", 40, "UPnPOSGiExecutionContext", "addTimerListener", "Listener: " + listener + "; notify after: " + notifyAfterMilis);
        }

	// getService returns a tracked Timer, or null if none is registered or the tracker is not
	// open.
	Timer timer = (Timer) timerTracker.getService();
	if (null == timer) {
	    throw new IllegalStateException("Timer service is missing!");
	}

	timer.addNotifyListener(listener, 10, 0, notifyAfterMilis, eventType);

    }

    public void removeTimerListener(TimerListener listener, int eventType) {

        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
	    Logger.trace(0, "UPnPOSGiExecutionContext.java", 50, "UPnPOSGiExecutionContext", "removeTimerListener", "Listener: " + listener);
        }

	Timer timer = (Timer) timerTracker.getService();
	if (null == timer) {
	    // Unlike addTimerListener, removal tolerates a missing Timer by doing nothing, so cleanup
	    // after stop does not fail.
	    return;
	}
	timer.removeListener(listener, eventType);
    }
}
