package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;

import java.util.Date;
import java.util.List;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * A state variable of a remote UPnP service, as described in its SCPD.
 * It also holds the last evented value of the variable.
 */
public class SSV implements UPnPStateVariable {
    private String name;
    private String upnpType;
    /** the type code given by Shared.determineType for the UPnP type */
    private int type;
    private Object defaultValue;
    private String[] allowedValues;
    private Number min;
    private Number max;
    private Number step;
    private boolean sendsEvents;

    /** the last evented value, null until the first event */
    private volatile Object value;

    SSV(SSVProp p, UPnPServiceImpl owner) {
        name = p.name;
        upnpType = p.upnptype;
        type = p.type;
        //currentValue holds the parsed default value, or the type's zero value when there is no default
        defaultValue = null == p.defaultValue ? null : p.currentValue;
        if (p.restricted && p.values != null) {
            List values = p.values;
            allowedValues = (String[]) values.toArray(new String[values.size()]);
        }
        if (p.ranged) {
            min = p.min;
            max = p.max;
            step = p.step;
        }
        sendsEvents = p.genEvents;
    }

    void setValue(Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The java class of the values of this variable, as Shared.determineType creates them.
     */
    public Class getJavaDataType() {
        switch (type) {
            case 1: return "char".equals(upnpType) ? Character.class : String.class;
            case 2: return "ui4".equals(upnpType) ? Long.class : Integer.class;
            case 3: return Boolean.class;
            case 4: return upnpType.startsWith("time") ? Long.class : Date.class;
            case 5: return byte[].class;
            case 6: return "r4".equals(upnpType) || "float".equals(upnpType) ? Float.class : Double.class;
            default: return Object.class; //unknown UPnP type
        }
    }

    /**
     * The data type as it stands in the SCPD.
     */
    public String getUPnPDataType() {
        return upnpType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String[] getAllowedValues() {
        return allowedValues;
    }

    public Number getMinimum() {
        return min;
    }

    public Number getMaximum() {
        return max;
    }

    public Number getStep() {
        return step;
    }

    public boolean sendsEvents() {
        return sendsEvents;
    }
}
