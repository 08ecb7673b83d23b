package com.zalnoren.mbs.impl.services.upnp.config;

import com.zalnoren.mbs.impl.services.upnp.cp.SSDPServer;
import com.zalnoren.mbs.impl.services.upnp.export.EventManager;
import com.zalnoren.mbs.impl.services.upnp.export.SSDPClient;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Listen for configuration updates.
 */
public class UPnPConfigService implements ManagedService {

    /**
     * Config service persistent ID.
     */
    public static final String PID = "mbs.upnp.pid";

    /**
     * HTTP min and max port.
     */
    private static final String HTTP_MIN_PORT = "upnp.http.minport";
    private static final String HTTP_MAX_PORT = "upnp.http.maxport";

    /**
     * Mutlicast port.
     */
    private static final String MULTICAST_PORT = "upnp.multicast.port";

    /**
     * Maximum response delay in seconds for SSDP M-SEARCH requests.
     */
    private static final String M_SEARCH_MX = "m-search.mx";

    /**
     * Maximum number of seconds before event notifications subscriptions expires.
     */
    private static final String SUBSCRIBE_TIME_OUT = "subscribe.time.out";

    /**
     * Maximum time in seconds before SSDP alive advertisements must be resend.
     */
    private static final String DEVICE_MAX_AGE = "mbs.upnp.em.max_age";

    /**
     * When alive advertisements must be resend before they expire in percents.
     */
    private static final String DEVICE_READVERTISE_TIMEOUT = "mbs.upnp.em.readvertise_timeout";

    /**
     * Indicate it there is outstanding the initial configuration update.
     */
    private boolean waitInitialUpdate = true;

    /**
     * Indicate that we are in config update.
     */
    private boolean inconfig = false;

    /**
     * Shutdown notification.
     */
    private boolean isTerminated;

    /**
     * Synchronize.
     */
    private final Object sync = new Object();

    /**
     * Set new configuration.
     * @param props Config properties.
     * @throws ConfigurationException Fail to update config properties.
     */
    public void updated(Dictionary props) throws ConfigurationException {
        boolean requestRestart;
        // remember the first error we got when setting properties
        ConfigurationException configException;

        // Setting inconfig under the lock keeps waitForInitialUpdate() waiting past its timeout
        // while this update runs.
        synchronized (sync) {
            inconfig = true;
            requestRestart = false;
            configException = null;
        }
        try {
            // setConfigProperties() assigns the values one at a time and stops at the first
            // invalid one. On a ConfigurationException the values assigned before it are already
            // live, so the driver is restarted to apply them.
            requestRestart = setConfigProperties(props);
        } catch (ConfigurationException ce) {
            configException = ce;
            // a failure occurred in updating configuration properties, so restart them
            requestRestart = true;
        } catch (ClassCastException cce) {
            // a property of another type: nothing of the configuration is set yet
            configException = new ConfigurationException(null, "A configuration property has a wrong type.", cce);
        } finally {

            // When the restart also fails, the earlier configuration error is logged and the
            // restart error is the one thrown.
            if (requestRestart) {
                try {
                    restart();
                } catch (ConfigurationException ce) {
                    if (null != configException) {
                        Logger.trace(1, "UPnPConfigService.java", 62, "UPnPConfigService", "updated",
                                "Configuration update fail.", configException);
                    }
                    configException = ce;
                }
            }
        }

        boolean isTerminatedLocal;
        // This clears the flags and wakes any waiter in one step. isTerminated is read under the
        // same lock, so a terminate() that ran during this update is seen here.
        synchronized (sync) {
            inconfig = false;
            waitInitialUpdate = false;
            isTerminatedLocal = isTerminated;
            sync.notifyAll();
        }

        // terminate() may have set the defaults while this update was still running, and this
        // update then overwrote them. The defaults are reapplied and the driver freed only after
        // the update has finished.
        if (isTerminatedLocal) {
            // we are terminating so set default configuration properties and free the driver service.
            setDefaultConfigProperties();
            Shared.free();
        }
        if (null != configException) {
            throw configException;
        }
    }

    /**
     * Waits a specified amount of time for the initial configuration update.
     * @param timeOutMiliSeconds The amount of time to wait in miliseconds.
     */
    public void waitForInitialUpdate(long timeOutMiliSeconds) {
        synchronized (sync) {
            try {
                long startTime = Time.getTick();
                long elapsedTime = 0;
                // The loop runs only while the initial update is outstanding. It stops at the
                // timeout unless an update is in progress, in which case it keeps waiting in 100
                // ms slices. For example, with a 10000 ms timeout, an update that starts at 9500
                // ms and takes 2000 ms holds the caller until about 11500 ms. An interrupt ends
                // the wait as if it had timed out.
                while ((elapsedTime < timeOutMiliSeconds || inconfig) && waitInitialUpdate) {
                    long timeout = timeOutMiliSeconds - elapsedTime;
                    if (timeout <= 0) {
                        timeout = 100; // millis
                    }
                    sync.wait(timeout);
                    elapsedTime = Time.getTick() - startTime;
                }
            } catch (InterruptedException ie) { }
        }
    }

    /**
     * Stop config service and set default configuration properties.
     */
    public void terminate() {
        // we set the default configuration properties and a termination notification
        setDefaultConfigProperties();

        synchronized(sync) {
            isTerminated = true;
            // This releases a caller still blocked in waitForInitialUpdate() when no update will
            // come.
            waitInitialUpdate = false;
            sync.notifyAll();
        }
    }

    /**
     * Restarts the UPnP service.
     * @throws ConfigurationException if an error happens.
     */
    private void restart() throws ConfigurationException {
        try {
            // Free runs before init so the new ports and bindings replace the running ones rather
            // than adding to them.
            Shared.free();
            Shared.init();
        } catch (Exception e) {
            throw new ConfigurationException(null, "Cannot restart UPnP base driver!", e);
        }
    }

    /**
     * Set default configuration properties.
     */
    private void setDefaultConfigProperties() {
        try {
            // A null dictionary selects every default value; the defaults are expected to pass the
            // range checks below.
            setConfigProperties(null);
        } catch (ConfigurationException ce) {
            // should not happen
            Logger.trace(1, "UPnPConfigService.java", 125, "UPnPConfigService", "setDefaultConfigProperties",
                    "Cannot restore the configuration properties.", ce);
        }
    }

    /**
     * Set new configuration properties.
     * @param props Config properties.
     * @return Indicates whether there is need for restart.
     * @throws ConfigurationException Fail to update config properties.
     */
    private boolean setConfigProperties(Dictionary props)
                                          throws ConfigurationException {

         // A null value means the property is absent and its default applies.
         Integer httpMinPort = null;
         Integer httpMaxPort = null;
         Integer mcport = null;
         Integer msearxmx = null;
         Integer stime = null;
         Integer max_age = null;
         Boolean multiCastless = null;
         Integer readvertiseTimeout = null;
         Boolean watchdog = null;
         Long watchdogTimeout = null;
         Integer subscribtionMaxRetries = null;
         Integer serverSocketTimeout = null;

         String[] bindAddresses = null;
         String[] bindInterfaces = null;

         // Every cast runs before any shared field is assigned. A property of the wrong type
         // therefore throws ClassCastException while the old configuration is still untouched.
         if (null != props) {
            httpMinPort = (Integer) props.get(HTTP_MIN_PORT);
            httpMaxPort = (Integer) props.get(HTTP_MAX_PORT);
            mcport = (Integer) props.get(MULTICAST_PORT);
            msearxmx = (Integer) props.get(M_SEARCH_MX);
            stime = (Integer) props.get(SUBSCRIBE_TIME_OUT);
            max_age = (Integer) props.get(DEVICE_MAX_AGE);
            multiCastless = (Boolean)props.get("mbs.upnp.multicast.serverless.operation");
            readvertiseTimeout = (Integer) props.get(DEVICE_READVERTISE_TIMEOUT);
            watchdog = (Boolean) props.get("mbs.upnp.watchdog");
            watchdogTimeout = (Long) props.get("mbs.upnp.watchdog.timeout");
            subscribtionMaxRetries = (Integer)props.get("mbs.upnp.subscription.maxRetries");
            serverSocketTimeout = (Integer)props.get("mbs.upnp.server.socket.timeout");

            bindAddresses = extractRealElements((String[])props.get("upnp.bind.address"));
            bindInterfaces = extractRealElements((String[])props.get("mbs.upnp.bind.interfaces"));
        }

        boolean requestRestart;

        // The bind lists are compared without regard to order, so reordering the same addresses
        // does not force a restart.
        requestRestart = !Shared.equalsIgnoreOrder(Shared.bindAddresses, bindAddresses);

        Shared.bindAddresses = bindAddresses;
        requestRestart = requestRestart ||
                                  !Shared.equalsIgnoreOrder(Shared.bindInterfaces, bindInterfaces);
        Shared.bindInterfaces = bindInterfaces;

        //set the serverSocketTimeout as requested
        UPnPConstants.propertyValServerSocketTimeout = null == serverSocketTimeout ?
                  UPnPConstants.PROPERTY_DEF_VAL_SOCKET_TIMEOUT : serverSocketTimeout.intValue();

        //set the max subscriptionMaxRetries as requested
        Shared.subscribtionMaxRetries = null == subscribtionMaxRetries ?
                  UPnPConstants.PROPERTY_DEF_VAL_SUBSCRIBTION_MAX_RETRIES : subscribtionMaxRetries.intValue();

        //set the watchdog timeout as requested
        UPnPConstants.propValWatchdogTimeout = null == watchdogTimeout ?
                  UPnPConstants.PROPERTY_DEF_VAL_WATCHDOG_TIMEOUT : watchdogTimeout.longValue();

        //set the watchdog as requested
        UPnPConstants.propValWatchdog = null == watchdog ?
                  false : watchdog.booleanValue();

        //set the multicast less as requested
        boolean multiCastlessBoolean = null == multiCastless ?
                  false : multiCastless.booleanValue();
        requestRestart = requestRestart || !(Shared.enableMulticastServerlessOperation == multiCastlessBoolean);
        Shared.enableMulticastServerlessOperation = multiCastlessBoolean;

        int httpMaxPortInt = null == httpMaxPort ? 
                                    UPnPConstants.PROPERTY_DEF_VAL_HTTP_SERVER_MAXPORT :
                                    httpMaxPort.intValue();

        // The ports are checked in order, and each is assigned before the next is checked, so a
        // later failure leaves the earlier values applied.
        if (httpMaxPortInt > 0) {
            requestRestart = requestRestart || !(Shared.maxport == httpMaxPortInt);
            Shared.maxport = httpMaxPortInt;
        } else {
            throw new ConfigurationException(HTTP_MAX_PORT, "The HTTP max port number must be positive.");
        }

        // When no min port is given it defaults to 100 below the max, for example a max of 8100
        // gives 8000.
        int httpMinPortInt = null == httpMinPort ? 
                                    httpMaxPortInt - 100 :
                                    httpMinPort.intValue();

        // This compares against Shared.maxport, which was just set to the new max; the min must be
        // strictly lower.
        if (httpMinPortInt > 0 && httpMinPortInt < Shared.maxport) {
            requestRestart = requestRestart || !(Shared.minport == httpMinPortInt);
            Shared.minport = httpMinPortInt;
        } else {
            throw new ConfigurationException(HTTP_MIN_PORT, "The HTTP min port number is not correct.");
        }           

        int mcportInt = null == mcport ? 
                                    UPnPConstants.PROPERTY_DEF_VAL_MULTICAST_PORT :
                                    mcport.intValue();

        if (mcportInt > 0) {
            requestRestart = requestRestart || !(Shared.multicastPort == mcportInt);
            Shared.multicastPort = mcportInt;
        } else {
            throw new ConfigurationException(MULTICAST_PORT, "The multicast port must be positive.");
        }

        int msearxmxInt = null == msearxmx ? 
                                    UPnPConstants.PROPERTY_DEF_VAL_MX :
                                    msearxmx.intValue();

        if (msearxmxInt > 0) {
            SSDPServer.mx = msearxmxInt;
        } else {
            throw new ConfigurationException(M_SEARCH_MX, "M-SEARCH MX header value must be positive.");
        }

        long maxAgeLong = null == max_age ? 
                                    SSDPClient.MAX_AGE_DEF_VAL :
                                    max_age.longValue();

        if (maxAgeLong > 0) {
            requestRestart = requestRestart || !(SSDPClient.maxAge == maxAgeLong);
            SSDPClient.maxAge = maxAgeLong;
        } else {
            throw new ConfigurationException(DEVICE_MAX_AGE, "Max age must be positive.");
        }

        // The configured value is the percent of max age to wait before readvertising, and it is
        // stored inverted. For example, 80 means readvertise when 20 percent remains. A value of
        // 100 or more gives 0 or less and is rejected; the default is used as is, without
        // inversion.
        int reanounceBeforePercentInt = null == readvertiseTimeout ? 
                                    SSDPClient.REANOUNCE_BEFORE_PERCENT_DEF_VAL :
                                    100 - readvertiseTimeout.intValue();

        if (reanounceBeforePercentInt > 0) {
            requestRestart = requestRestart || !(SSDPClient.reanounceBeforePercent == reanounceBeforePercentInt);
            SSDPClient.reanounceBeforePercent = reanounceBeforePercentInt;
        } else {
            throw new ConfigurationException(DEVICE_READVERTISE_TIMEOUT, "The property must be positive.");
        }

        int stimeInt = null == stime ? 
                                    EventManager.MAX_SUBSCRIPTION_TIME_DEF_VAL :
                                    stime.intValue();

        if (stimeInt > 0) {
            requestRestart = requestRestart || !(EventManager.maxSubscriptionTime == stimeInt);
            EventManager.maxSubscriptionTime = stimeInt;
        } else {
            throw new ConfigurationException(SUBSCRIBE_TIME_OUT, "The max subscription time must be positive.");
        }

        return requestRestart;
    }

    /**
     * Extracts the real elements from an array and returns
     * them as array. Null and empty strings are not considered
     * real elements.
     * @param array an array containing elements
     * @return an array containing the real elements or null if
     *             there are no real elements in the specified array
     */
    private static String[] extractRealElements(String[] array) {
        // Entries are trimmed and blank or null ones dropped, for example {" eth0 ", "", null}
        // gives {"eth0"}.
        if (null == array) {
            return null;
        }


        List elementsList = new ArrayList(array.length);

        for (int i = 0; i < array.length; i++) {
            String currentElement = array[i];
            if (null != currentElement) {
                currentElement = currentElement.trim();
                if (currentElement.length() != 0) {
                    elementsList.add(currentElement);
                }
            }
        }

        // A list with no usable entries becomes null, the same as an absent property.
        return elementsList.isEmpty() ? null : (String[]) elementsList.toArray(new String[elementsList.size()]);
    }
}
