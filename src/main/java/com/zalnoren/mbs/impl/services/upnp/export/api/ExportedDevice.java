package com.zalnoren.mbs.impl.services.upnp.export.api;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Export side wrapper of an OSGi UPnPDevice (root or embedded) that is
 * announced on the network. The service wrappers and the icons are kept
 * for the life of the device, so the same instances are returned on every
 * call (the icon URLs carry <code>System.identityHashCode</code> of the icon).
 * <p>
 * The device type is kept without the version: SSDP builds its NT/ST values
 * as <code>getDeviceType() + ':' + getVersion()</code>.
 */
public class ExportedDevice {

    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.api.ExportedDevice");

    /** Key of the DLNA X_DLNADOC value in the device properties/descriptions. */
    public static final String X_DLNADOC = "UPnP.device.X_DLNADOC";

    private static final UPnPIcon[] NO_ICONS = new UPnPIcon[0];

    private final UPnPDevice device;
    private final ExportedDevice parent;
    /** registration properties over the descriptions of the default locale */
    private final Map defaultProps;
    private final String udn;
    private final String encodedUDN;
    /** sent in the 01-NLS header, new for each export of the device */
    private final String uuid;
    private final String deviceType;
    private final String version;
    private final ExportedService[] services;
    private ExportedDevice[] embedded;
    private ServiceReference sRef;
    /** locale -> UPnPIcon[] as first returned by the device */
    private final Hashtable icons = new Hashtable(2);

    /**
     * @param dev the OSGi device
     * @param props the properties of its service registration
     * @param parent the root device, null if dev is the root
     */
    public ExportedDevice(UPnPDevice dev, Map props, ExportedDevice parent) {
        this.device = dev;
        this.parent = parent;

        this.defaultProps = new HashMap();
        Dictionary descr = dev.getDescriptions(null);
        if (descr != null) {
            for (Enumeration keys = descr.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                defaultProps.put(key, descr.get(key));
            }
        }
        defaultProps.putAll(props);

        this.udn = (String)defaultProps.get("UPnP.device.UDN");
        this.encodedUDN = Shared.encode(udn);
        this.uuid = UUID.randomUUID().toString();

        //the OSGi type ends with the version ("...:device:Basic:1");
        //with several types (String[]) the first one is used
        Object t = defaultProps.get("UPnP.device.type");
        if (t instanceof String[]) {
            t = ((String[])t).length > 0 ? ((String[])t)[0] : null;
        }
        String type = (String)t;
        if (type != null && type.lastIndexOf(':') > -1) {
            this.deviceType = type.substring(0, type.lastIndexOf(':'));
            this.version = type.substring(type.lastIndexOf(':') + 1);
        } else {
            this.deviceType = type;
            this.version = null;
        }

        UPnPService[] servs = dev.getServices();
        if (servs != null && servs.length > 0) {
            this.services = new ExportedService[servs.length];
            for (int i = 0; i < servs.length; i++) {
                services[i] = new ExportedService(servs[i], this);
            }
        } else {
            this.services = null;
        }

        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(Logger.TYPE_DEBUG, "ExportedDevice.java", 104, "ExportedDevice", "ExportedDevice",
                "Device " + udn + " of type " + type + (parent == null ? " (root)" : " (embedded)"));
        }
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * @return the UDN ("uuid:...")
     */
    public String getUDN() {
        return udn;
    }

    /**
     * @return the UDN in the form used in the URLs
     */
    public String getEncodedUDN() {
        return encodedUDN;
    }

    /**
     * @return the value of the 01-NLS header; it is new for each export
     *         of the device
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * @return the device type without the version
     */
    public String getDeviceType() {
        return deviceType;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the services or null if the device has none
     */
    public ExportedService[] getServices() {
        return services;
    }

    /**
     * @return the embedded devices or null
     */
    public ExportedDevice[] getEmbeddedDevices() {
        return embedded;
    }

    public void setEmbeddedDevices(ExportedDevice[] embedded) {
        this.embedded = embedded;
    }

    /**
     * @return the root device of an embedded device, null for a root
     */
    public ExportedDevice getParentDevice() {
        return parent;
    }

    /**
     * @return the registration properties of the device over its
     *         descriptions for the default locale
     */
    public Map getDefaultProperties() {
        return defaultProps;
    }

    /**
     * The descriptions of the device for a locale. The values the device
     * does not give for that locale are taken from the default properties.
     *
     * @param locale the locale, null for the default one
     * @return the UPnP.device.* descriptions
     */
    public Dictionary getDescriptions(String locale) {
        Hashtable result = new Hashtable(defaultProps.size() + 1);
        for (Iterator it = defaultProps.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            if (e.getKey() != null && e.getValue() != null) {
                result.put(e.getKey(), e.getValue());
            }
        }
        Dictionary descr = device.getDescriptions(locale);
        if (descr != null) {
            for (Enumeration keys = descr.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                result.put(key, descr.get(key));
            }
        }
        return result;
    }

    public Object getServiceReferance() {
        return sRef;
    }

    public void setServiceReference(ServiceReference sRef) {
        this.sRef = sRef;
    }

    /**
     * The icons of the device for a locale. The icons the device returns
     * the first time are kept, so the same instances are returned later.
     *
     * @param locale the locale, null for the default one
     * @return the icons, an empty array if there are none
     */
    public UPnPIcon[] getIcons(String locale) {
        String key = locale == null ? "" : locale;
        synchronized (icons) {
            UPnPIcon[] result = (UPnPIcon[])icons.get(key);
            if (result == null) {
                result = device.getIcons(locale);
                if (result == null) {
                    result = NO_ICONS;
                }
                icons.put(key, result);
            }
            return result;
        }
    }

    /**
     * There is no API for extended (resource serving) devices, so no device is extended.
     */
    public boolean isExtended() {
        return false;
    }

    public boolean isNewEx() {
        return false;
    }

    /**
     * @return null, the device has no resources (see isExtended)
     */
    public InputStream getResourceInputStream(String name, String locale) {
        return null;
    }

    public String getResourceMIMEType(String name, String locale) {
        return null;
    }

    public String getResourceMIMEType(String name) {
        return null;
    }

    /**
     * @return -1, the size is unknown (see isExtended)
     */
    public long getResourceSize(String name, String locale) {
        return -1;
    }
}
