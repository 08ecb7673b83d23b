package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * A UPnP device found on the network, built from its description (DeviceProp).
 * The same object is registered as org.osgi.service.upnp.UPnPDevice service by the DeviceManager.
 */
public class UPnPDeviceImpl implements UPnPDevice {

    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.UPnPDeviceImpl");
    private static final UPnPDeviceImpl[] EMPTY_DEVICE_ARRAY = new UPnPDeviceImpl[0];
    private static final String DEVICE_CATEGORY_KEY = "DEVICE_CATEGORY";

    private String udn;
    private String deviceType;
    private String dcpdUrl;
    private String locale;
    private InetAddress iface;
    private UPnPDeviceImpl parent;

    /** null when the device has no services */
    private UPnPServiceImpl[] services;
    /** null when the device has no icons */
    private Icon[] icons;
    /** never null */
    private UPnPDeviceImpl[] embedded = EMPTY_DEVICE_ARRAY;

    /** the service properties of the device */
    private Hashtable descriptions;

    /**
     * Set when the device is being removed from the cache: the device and its
     * services are not available to the clients any more.
     */
    private boolean released = false;

    public UPnPDeviceImpl(DeviceProp dp, UPnPDeviceImpl parent) {
        this.parent = parent;
        udn = dp.udn;
        deviceType = dp.deviceType;
        dcpdUrl = dp.dcpdUrl;
        locale = dp.locale;
        iface = dp.iface;
        //generated again: the SCPDs read after fixUrls may have dropped services
        descriptions = genProps(dp);

        //XMLMill collapses the services whose SCPD was not read
        if (dp.services != null && dp.services.length > 0) {
            services = new UPnPServiceImpl[dp.services.length];
            for (int i = 0; i < services.length; i++) {
                services[i] = new UPnPServiceImpl(dp.services[i], this);
            }
        }

        if (dp.icons.length > 0) {
            icons = new Icon[dp.icons.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = new Icon(dp.iface, dp.icons[i], dp.locale);
            }
        }

        if (dp.embedded.length > 0) {
            embedded = new UPnPDeviceImpl[dp.embedded.length];
            for (int i = 0; i < embedded.length; i++) {
                embedded[i] = new UPnPDeviceImpl(dp.embedded[i], this);
            }
        }

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "UPnPDeviceImpl.java", 81, "UPnPDeviceImpl", "UPnPDeviceImpl", "Created device: " + udn + " from " + dcpdUrl + "\r\n" + descriptions, null);
        }
    }

    /**
     * Generates the OSGi UPnPDevice service properties from the description of a device.
     * It is also used before the SCPDs are read, so it uses only the DCPD data.
     * UPnP.export is never set: the device is not exported again.
     */
    public static Hashtable genProps(DeviceProp dp) {
        Hashtable props = new Hashtable(20);
        props.put(DEVICE_CATEGORY_KEY, new String[] {UPnPDevice.DEVICE_CATEGORY});
        put(props, UPnPDevice.UDN, dp.udn);
        put(props, UPnPDevice.TYPE, dp.deviceType);
        put(props, UPnPDevice.FRIENDLY_NAME, dp.friendly);
        put(props, UPnPDevice.MANUFACTURER, dp.man);
        put(props, UPnPDevice.MANUFACTURER_URL, dp.manURL);
        put(props, UPnPDevice.MODEL_NAME, dp.modelName);
        put(props, UPnPDevice.MODEL_DESCRIPTION, dp.modelDes);
        put(props, UPnPDevice.MODEL_NUMBER, dp.modelNumber);
        put(props, UPnPDevice.MODEL_URL, dp.modelURL);
        put(props, UPnPDevice.PRESENTATION_URL, dp.pURL);
        put(props, UPnPDevice.SERIAL_NUMBER, dp.serialNum);
        put(props, UPnPDevice.UPC, dp.upc);
        put(props, UPnPDevice.PARENT_UDN, dp.parentUDN);

        if (dp.embedded.length > 0) {
            String[] children = new String[dp.embedded.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = dp.embedded[i].udn;
            }
            props.put(UPnPDevice.CHILDREN_UDN, children);
        }

        ServiceProp[] servs = dp.services;
        if (servs != null && servs.length > 0) {
            String[] types = new String[servs.length];
            String[] ids = new String[servs.length];
            for (int i = 0; i < servs.length; i++) {
                types[i] = servs[i].serviceType;
                ids[i] = servs[i].id;
            }
            props.put(UPnPService.TYPE, types);
            props.put(UPnPService.ID, ids);
        }
        return props;
    }

    private static void put(Hashtable props, String key, String value) {
        if (value != null && value.length() > 0) {
            props.put(key, value);
        }
    }

    public String getUDN() {
        return udn;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isRoot() {
        return null == parent;
    }

    /**
     * @return the local interface the device is reached through
     */
    public InetAddress getNetworkInterface() {
        return iface;
    }

    /**
     * @return the URL of the device description, as given by the device (SSDP LOCATION)
     */
    public String getDcpdUrl() {
        return dcpdUrl;
    }

    public UPnPService getService(String serviceId) {
        UPnPServiceImpl[] servs = getServicesI();
        checkReleased();
        if (servs != null) {
            for (int i = 0; i < servs.length; i++) {
                if (servs[i].getId().equals(serviceId)) {
                    return servs[i];
                }
            }
        }
        return null;
    }

    /**
     * @return the services of the device or null if it has none
     */
    public UPnPService[] getServices() {
        UPnPServiceImpl[] servs = services;
        checkReleased();
        return servs;
    }

    /**
     * For the internal use: available also while the device is being removed.
     * @return the services of the device or null if it has none
     */
    public UPnPServiceImpl[] getServicesI() {
        return services;
    }

    /**
     * @return the embedded devices (one level), never null
     */
    public UPnPDeviceImpl[] getEmbeddedDevices() {
        return embedded;
    }

    /**
     * @param locale the locale for the icon downloads, null for the locale of the description
     * @return the icons of the device or null if it has none
     */
    public UPnPIcon[] getIcons(String locale) {
        Icon[] iconsLocal = icons;
        checkReleased();
        if (null == iconsLocal) {
            return null;
        }
        String l = null == locale ? this.locale : locale;
        for (int i = 0; i < iconsLocal.length; i++) {
            iconsLocal[i].setLocale(l);
        }
        return iconsLocal;
    }

    /**
     * The description was read in the driver's default locale; it is returned for any locale.
     * @return a copy of the service properties of the device
     */
    public Dictionary getDescriptions(String locale) {
        return (Dictionary) descriptions.clone();
    }

    /**
     * Takes the description data of a newer version of the same device: the services and
     * embedded devices are paired by position (the cache checks that their counts match),
     * so the subscriptions of the services survive with the new URLs.
     */
    public void assign(UPnPDeviceImpl newer) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "UPnPDeviceImpl.java", 230, "UPnPDeviceImpl", "assign", "Updating device: " + udn + " from " + newer.dcpdUrl, null);
        }
        deviceType = newer.deviceType;
        dcpdUrl = newer.dcpdUrl;
        locale = newer.locale;
        iface = newer.iface;
        descriptions = newer.descriptions;

        Icon[] oldIcons = icons;
        icons = newer.icons;
        newer.icons = null;
        if (oldIcons != null) {
            for (int i = 0; i < oldIcons.length; i++) {
                oldIcons[i].destroy();
            }
        }

        UPnPServiceImpl[] newServices = newer.services;
        if (services != null && newServices != null) {
            for (int i = 0; i < services.length && i < newServices.length; i++) {
                services[i].assign(newServices[i]);
            }
        }
        for (int i = 0; i < embedded.length && i < newer.embedded.length; i++) {
            embedded[i].assign(newer.embedded[i]);
        }
    }

    /**
     * Marks the device and its embedded devices as removed: the clients can no longer
     * get their services and icons.
     */
    public void disable() {
        released = true;
        for (int i = 0; i < embedded.length; i++) {
            embedded[i].disable();
        }
    }

    /**
     * Releases the services (and their subscriptions), the icons and the embedded devices.
     */
    public void destroy() {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "UPnPDeviceImpl.java", 274, "UPnPDeviceImpl", "destroy", "Destroying device: " + udn, null);
        }
        released = true;
        UPnPServiceImpl[] servs = services;
        services = null;
        if (servs != null) {
            for (int i = 0; i < servs.length; i++) {
                servs[i].destroy();
            }
        }
        Icon[] iconsLocal = icons;
        icons = null;
        if (iconsLocal != null) {
            for (int i = 0; i < iconsLocal.length; i++) {
                iconsLocal[i].destroy();
            }
        }
        for (int i = 0; i < embedded.length; i++) {
            embedded[i].destroy();
        }
    }

    private void checkReleased() {
        if (released) {
            throw new IllegalStateException("The UPnP device was removed from the network: " + udn);
        }
    }

    public String toString() {
        return "UPnPDevice[type=" + deviceType + "] UDN: " + udn + " DCPD: " + dcpdUrl;
    }
}
