/*
 * Starts and stops the UPnP driver bundle, either at once or, when mbs.upnp.startAfterFramework is
 * true and the framework is not yet active, on the framework's STARTED event. activate sets up
 * property access, logging and version facts in Shared, registers the configuration ManagedService
 * and waits for its first update before Shared.init, then publishes the used ports and may create
 * a watchdog. Shared.bc holds the context that the listener callback and stop read. stop undoes
 * these steps.
 */
package com.zalnoren.mbs.impl.services.upnp;

import com.zalnoren.mbs.impl.services.upnp.config.UPnPConfigService;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPWatchdog;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Activator for the UPnP device driver bundle.
 */
public class UPnPActivator implements BundleActivator, FrameworkListener {

    // debug index
    private static int ___dbgindex = Logger.addDebugProperty(
            "mbs.upnp.debug.upnp.UPnPActivator");

    /**
     * The configuration service.
     */
    private UPnPConfigService cs;

    /**
     * The configuration service registration.
     */
    private ServiceRegistration csSr;

    /**
     * Watchdog, created when enabled by the configuration.
     */
    private UPnPWatchdog watchDog;

    /**
     * {@inheritDoc}
     */
    public void start(BundleContext bc) throws BundleException {
        PropertiesAccess.init(bc);
        boolean startAfterFW = PropertiesAccess.getBoolean("mbs.upnp.startAfterFramework");
        if (startAfterFW && !isFrameworkStarted(bc)) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0, "UPnPActivator.java", 45, "UPnPActivator", "start", "Start after the framework.");
            }
            // Set before listening because frameworkEvent and stop take the context from
            // Shared.bc, not from a parameter.
            Shared.bc = bc;
            bc.addFrameworkListener(this);
        } else {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0, "UPnPActivator.java", 50, "UPnPActivator", "start", "Start immediately.");
            }
            activate(bc);
        }
    }

    /**
     * Start the UPnP driver.
     * @param bc Bundle context.
     * @throws BundleException When fail to start.
     */
    private void activate(BundleContext bc) throws BundleException {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "UPnPActivator.java", 55, "UPnPActivator", "activate", "Starting UPnP activation");
        }
        PropertiesAccess.init(bc);

        // init logger service
        Logger.init(bc);

        Shared.bc = bc;

        try {
            // A non-null product version marks the host as MBS; otherwise isMBS is set false
            // explicitly.
            String productVersion = bc.getProperty("mbs.framework.product.version");
            if (productVersion != null) {
                Shared.productVersion = productVersion;
                Shared.isMBS = true;
            } else {
                Shared.isMBS = false;
            }
            Shared.upnpVersion = bc.getBundle().getVersion().toString();

            // start configuration service
            cs = new UPnPConfigService();
            Hashtable csProps = new Hashtable(1, 1);
            csProps.put(Constants.SERVICE_PID, UPnPConfigService.PID);
            csSr = bc.registerService(
                    ManagedService.class.getName(),
                                      cs, csProps);

            // Blocks up to 10000 ms for the first updated() call, so Shared.init sees the
            // configured ports and bind addresses; the wait runs past the timeout while an update
            // is in progress, and ends early if terminate is called.
            cs.waitForInitialUpdate(10000);

            // Must come before the next step, which reads Shared.usedPorts.
            Shared.init();

            // put the new property value
            PropertiesAccess.getProperties().put("mbs.upnp.used.ports", getUsedPortsSystemPropertyValue());
            //start watchdog
            if (UPnPConstants.propValWatchdog) {
                // propValWatchdog is set by the configuration service from mbs.upnp.watchdog and
                // is false when that property is absent.
                watchDog = new UPnPWatchdog();
            }
        } catch (Throwable e) {
            // Any failure removes the published port list and is rethrown as a BundleException
            // carrying the cause.
            PropertiesAccess.removeProperty("mbs.upnp.used.ports");
            throw new BundleException("An error while activating UPnP Driver bundle.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stop(BundleContext bc) {
        // Done on both start paths; removing a listener that was never added is allowed by the
        // framework.
        Shared.bc.removeFrameworkListener(this);

        PropertiesAccess.removeProperty("mbs.upnp.used.ports");

        //stop watchdog
        if (null != watchDog) {
            watchDog.close();
            watchDog = null;
        }

        //stop configuration Managed Service, if the start got to register it
        if (null != csSr) {
            // Unregister first so no new updates arrive; terminate then restores default settings
            // and wakes any thread in waitForInitialUpdate.
            csSr.unregister();
            cs.terminate();
        }

        //free basedriver resources
        Shared.free();

        //free all logger resources
        Logger.free();
    }

    /**
     * {@inheritDoc}
     */
    public void frameworkEvent(FrameworkEvent event) {
        if (FrameworkEvent.STARTED != event.getType()) {
            return;
        }
        // Removed before activating so that activation runs only once.
        Shared.bc.removeFrameworkListener(this);
        try {
            activate(Shared.bc);
        } catch (BundleException be) {
            // The exception cannot be passed back to the framework from a listener, so it is only
            // traced.
            Logger.trace(1, "UPnPActivator.java", 127, "UPnPActivator", "frameworkEvent",
                         "An error while activating UPnP on framework started.",
                         be);
        }
    }

    private static boolean isFrameworkStarted(BundleContext bc) {
        // Bundle 0 is the system bundle; it is ACTIVE only after the framework has finished
        // starting.
        return bc.getBundle(0).getState() == Bundle.ACTIVE;
    }

   /**
    * Returned the appropriate object based on the format.
    * @return Used ports.
    */
    public static Object getUsedPortsSystemPropertyValue() {
        String usedPortsFormat = PropertiesAccess.getProperty("mbs.upnp.used.ports.format");
        // The "int" format returns the array itself; any other value, including an absent one,
        // builds a comma-separated string, e.g. {8080, 8081} gives "8080,8081" (commas after every
        // element but the last).
        if ("int".equals(usedPortsFormat)) {
           return Shared.usedPorts;
        } else {
           StringBuffer usedPortsStrBuffer = new StringBuffer();
           int lastIndex = Shared.usedPorts.length - 1;
           for (int i = 0; i < lastIndex; i ++) {
               usedPortsStrBuffer.append(Shared.usedPorts[i]);
               usedPortsStrBuffer.append(',');
           }
           usedPortsStrBuffer.append(Shared.usedPorts[lastIndex]);
           return usedPortsStrBuffer.toString();
        }
    }
}
