package com.zalnoren.mbs.impl.services.upnp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * UPnP watchdog thread. This thread checks the network interfaces and
 * restarts uPnP when there is a change.
 * 
 */
public final class UPnPWatchdog extends Thread {

    // debugging
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.util.UPnPWatchdog");

    private static final String METHOD_NAME_NET_INTERFACES = "getNetworkInterfaces";
    private static final String CLASS_NAME_NET_INTERFACE = "java.net.NetworkInterface";
    private static final String THREAD_NAME = "UPnPWatchdog Thread";
    private static final int MAX_ERROR_NUMBER = 5;

    /**
     * We get that by means of reflection, because it may be missing, if there
     * are no getter's on the (jvm) platform.
     */
    private Method networkInterfacesMethod;
    /**
     * Maps of network interfaces.
     */
    private Map prevNetInterfaces, newNetInterfaces;

    /**
     * How many errors invoking the networkInterfacesMethod occurred.
     */
    private int errorsNumber = 0;

    /**
     * The thread starts as soon as it is constructed; calling start() again throws
     * IllegalThreadStateException.
     */
    public UPnPWatchdog() {
	super(THREAD_NAME);
	newNetInterfaces = new HashMap();
	start();
    }

    /**
     * The watchdog thread checks every wait interval for new, disabled or
     * unavailable network interfaces. If it detects one, the watchdog
     * restarts uPnP.
     */
    public void run() {

	// Returns before the try block, so Shared.free() is not called when the lookup fails.
	if (!initNetworkInterfacesMethod()) {
	    return;
	}

	try {
	    initNetworkInterfaces();

	    while (true) {
		boolean updated = updateNetworkInterfaces();
		if (updated) {
		    updateUPnPAddresses();
		}
		// An interrupt that arrives during sleep ends the loop through the InterruptedException
		// handler instead.
		if (isInterrupted()) {
		    break;
		}
		sleep(UPnPConstants.propValWatchdogTimeout);
	    }
	} catch (InterruptedException ie) {
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "UPnPWatchdog.java", 59, "UPnPWatchdog", "run", "InterruptedException", ie);
            }
	} catch (Throwable th) {
	    Logger.trace(1, "UPnPWatchdog.java", 63, "UPnPWatchdog", "run", "An error in watchdog operation.", th);
	} finally {
	    // Runs on every exit once the method lookup succeeded, including interruption from
	    // close().
	    Shared.free();
	}
    }

    /**
     * Checks if the method for obtaining network interfaces exist in this JVM
     * instance.
     * 
     * @return true if the method exists
     */
    private boolean initNetworkInterfacesMethod() {
	try {
	    // Looked up through reflection so the class still loads where NetworkInterface is absent;
	    // a null parameter list selects the no-argument method.
	    networkInterfacesMethod = Class.forName(CLASS_NAME_NET_INTERFACE).getMethod(METHOD_NAME_NET_INTERFACES, null);
	} catch (ClassNotFoundException e) {
	    return false;
	} catch (Exception e) {
	    Logger.trace(1, "UPnPWatchdog.java", 81, "UPnPWatchdog", "initNetworkInterfacesMethod", "An error while trying to access the network interfaces.", e);
	    return false;
	}

	return true;
    }

    /**
     * Updates UPnP components.
     */
    private void updateUPnPAddresses() {

        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "UPnPWatchdog.java", 87, "UPnPWatchdog", "updateUPnPAddresses", "" + prevNetInterfaces, null);
        }

	try {
	    // Free comes before init so the restart begins from released state; a failure is only
	    // logged and watching continues.
	    Shared.free();
	    Shared.init();
	} catch (Exception e) {
	    Logger.trace(1, "UPnPWatchdog.java", 93, "UPnPWatchdog", "updateUPnPAddresses", "An error while restarting UPnP", e);
	}

    }

    /**
     * Closes uPnP watchdog.
     */
    public void close() {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "UPnPWatchdog.java", 98, "UPnPWatchdog", "close", "");
        }
	interrupt();
    }

    /**
     * Checks if new network interfaces are added/removed.
     * 
     * @return true if any of the interfaces changed
     * @throws Throwable if an error occurs
     */
    private boolean updateNetworkInterfaces() throws Throwable {
	Enumeration currentNetInterfaces = getNetworkInterfaces();
	// A switch between listable and unlistable interfaces counts as a change in both directions.
	if (null == prevNetInterfaces) {
	    if (null == currentNetInterfaces) {
		return false;
	    } else {
		// the interfaces just became available
		prevNetInterfaces = convertToMap(currentNetInterfaces);
		return true;
	    }
	}

	if (null == currentNetInterfaces) {
	    // the interfaces can no longer be listed
	    prevNetInterfaces = null;
	    return true;
	}

	// the usual case
	int foundNetInterfacesCount = 0;
	while (currentNetInterfaces.hasMoreElements()) {
	    Object currentNetInterface = currentNetInterfaces.nextElement();
	    newNetInterfaces.put(currentNetInterface, currentNetInterface);

	    if (null != prevNetInterfaces.get(currentNetInterface)) {
		foundNetInterfacesCount++;
	    }
	}

	// Unchanged only when every current interface was already known and both maps have the same
	// size. Example: previous {a, b} and current {a, c} give a count of 1, not 2, so a change is
	// reported.
	if (foundNetInterfacesCount == prevNetInterfaces.size() && foundNetInterfacesCount == newNetInterfaces.size()) {
	    newNetInterfaces.clear();
	    return false;
	}

	// The maps are swapped and the old one cleared for reuse, so newNetInterfaces is empty
	// whenever a comparison starts.
	Map tmpMap = prevNetInterfaces;
	prevNetInterfaces = newNetInterfaces;
	newNetInterfaces = tmpMap;
	newNetInterfaces.clear();

	return true;
    }

    /**
     * Initialize the network interfaces.
     * 
     * @throws Throwable if an error occurs
     */
    private void initNetworkInterfaces() throws Throwable {
	Enumeration networkInterfaces = getNetworkInterfaces();
	prevNetInterfaces = null == networkInterfaces ? null : convertToMap(networkInterfaces);
    }

    /**
     * Internal method for getting the network interfaces.
     * 
     * @return enumeration of the network interfaces
     * @throws Throwable if an error occurs
     */
    private Enumeration getNetworkInterfaces() throws Throwable {
	try {
	    return (Enumeration) networkInterfacesMethod.invoke(null, null);
	} catch (InvocationTargetException ite) {
	    Throwable targetException = ite.getTargetException();
	    // The count is never reset. Six failures each log and return null, which callers treat as
	    // no interfaces; the seventh is rethrown and ends the thread.
	    if (errorsNumber > MAX_ERROR_NUMBER) {
		throw targetException;
	    } else {
		errorsNumber++;
		Logger.trace(2, "UPnPWatchdog.java", 151, "UPnPWatchdog", "getNetworkInterfaces", "Cannot list network interfaces.", targetException);
		return null;
	    }
	}
    }

    /**
     * Internal method for convertion the network interfaces from an enumeration
     * to a map.
     * 
     * @param enumeration the enumeration to be converted
     * @return the converted map
     */
    private static Map convertToMap(Enumeration enumeration) {
	// Each element maps to itself, so the map works as a set keyed on the elements' equals and
	// hashCode.
	Map result = new HashMap();
	while (enumeration.hasMoreElements()) {
	    Object currentElement = enumeration.nextElement();
	    result.put(currentElement, currentElement);
	}
	return result;
    }
}
