package com.zalnoren.mbs.impl.services.upnp.export.api;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Hashtable;

import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Export side wrapper of one OSGi UPnPService of an exported device.
 * The state variable wrappers are created once and kept for the life of the
 * service, so the same instances are returned on every call.
 * <p>
 * The type is kept without the version: SSDP builds its NT/ST values
 * as <code>getType() + ':' + getVersion()</code>.
 */
public class ExportedService {

    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.api.ExportedService");

    private final UPnPService service;
    private final ExportedDevice parent;
    private final String id;
    private final String encodedID;
    private final String type;
    private final String version;
    private final ServiceStateVariable[] vars;
    /** name -> ServiceStateVariable */
    private final Hashtable varsByName;

    ExportedService(UPnPService service, ExportedDevice parent) {
        this.service = service;
        this.parent = parent;
        this.id = service.getId();
        this.encodedID = id == null ? null : Shared.encode(id);

        //the OSGi service type ends with the version ("...:SwitchPower:1")
        String t = service.getType();
        String v = service.getVersion();
        if (t != null && (v == null || v.length() == 0)) {
            v = t.substring(t.lastIndexOf(':') + 1);
        }
        if (t != null && v != null && t.endsWith(":" + v)) {
            t = t.substring(0, t.length() - v.length() - 1);
        }
        this.type = t;
        this.version = v;

        UPnPStateVariable[] osgiVars = service.getStateVariables();
        int n = osgiVars == null ? 0 : osgiVars.length;
        this.vars = new ServiceStateVariable[n];
        this.varsByName = new Hashtable(n + 1);
        for (int i = 0; i < n; i++) {
            vars[i] = new ServiceStateVariable(osgiVars[i]);
            varsByName.put(vars[i].getName(), vars[i]);
        }
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(Logger.TYPE_DEBUG, "ExportedService.java", 62, "ExportedService", "ExportedService",
                "Service " + id + " of type " + type + ':' + version + " with " + n + " variables.");
        }
    }

    /**
     * @return the wrapped OSGi service
     */
    public UPnPService getService() {
        return service;
    }

    /**
     * @return the UPnP serviceId
     */
    public String getID() {
        return id;
    }

    /**
     * @return the serviceId in the form used in the URLs
     */
    public String getEncodedID() {
        return encodedID;
    }

    /**
     * @return the service type without the version
     */
    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public ExportedDevice getParentDevice() {
        return parent;
    }

    public ServiceStateVariable[] getServiceStateVariables() {
        return vars;
    }

    /**
     * @param name the variable name
     * @return the variable with that name or null
     */
    public ServiceStateVariable getSSVByName(String name) {
        return (ServiceStateVariable)varsByName.get(name);
    }

    /**
     * Refreshes the values of the variables from the device: the variables
     * that are UPnPLocalStateVariable give their current value.
     */
    public void queryVars() {
        for (int i = 0; i < vars.length; i++) {
            UPnPStateVariable v = vars[i].getStateVariable();
            if (v instanceof UPnPLocalStateVariable) {
                vars[i].setValue(((UPnPLocalStateVariable)v).getCurrentValue());
            }
        }
    }
}
