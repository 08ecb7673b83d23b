package com.zalnoren.mbs.impl.services.upnp.export.api;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Export side wrapper of one state variable of an exported service.
 * Besides the wrapped OSGi variable it keeps the last value the device
 * reported (through its UPnPEventListener or a query), which is what
 * goes into the GENA events.
 * <p>
 * One instance exists per variable for the whole life of the exported
 * device; the event manager compares instances with <code>==</code>.
 */
public class ServiceStateVariable {

    private final UPnPStateVariable var;

    /** The last known value, null until the device reports one. */
    private volatile Object value;

    /**
     * Package-private: only this package creates the instances, so there is one instance per
     * variable and == comparisons hold.
     */
    ServiceStateVariable(UPnPStateVariable var) {
        this.var = var;
    }

    /**
     * @return the wrapped OSGi state variable
     */
    public UPnPStateVariable getStateVariable() {
        return var;
    }

    public String getName() {
        return var.getName();
    }

    /**
     * @return true if the variable is evented (sendEvents="yes")
     */
    public boolean isSendEvents() {
        return var.sendsEvents();
    }

    /**
     * @return the last value reported by the device or null
     */
    public Object getValue() {
        return value;
    }

    /**
     * Called without a lock; the volatile field makes the new value visible to the event senders
     * that read it.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The OSGi default, not the last value the device reported.
     */
    public Object getDefaultValue() {
        return var.getDefaultValue();
    }
}
