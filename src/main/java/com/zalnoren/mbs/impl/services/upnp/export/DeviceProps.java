package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.util.pool.ObjectCreator;

import java.util.Dictionary;

/**
 * Holder of device properties that also acts as its own creator for object pooling.
 */
class DeviceProps implements ObjectCreator {

    /**
     * Each call returns a new instance with no properties, so the pool's objects need
     * setProperties() before any getter is used.
     */
    public Object getInstance() {
        return new DeviceProps();
    }

    /**
     * The property values are supplied through the setProperties() method.
     */
    public DeviceProps() {}

    /**
     * Provides the properties for the device. These properties will be retrieved with 
     * getter methods (getDeviceFriendlyName, getManufacturer, etc.)
     *
     * @param props The device properties dictionary.
     */
    public void setProperties(Dictionary props) {
        // Keeps the caller's dictionary itself, so later changes to it show through the getters.
        this.props = props;
    }

 
    /**
     * These getters return null for a missing key and throw ClassCastException when the stored
     * value is not a String.
     */
    public String getDeviceFriendlyName() {
        return (String)props.get("UPnP.device.friendlyName");
    }
    public String getManufacturer() {
        return (String)props.get("UPnP.device.manufacturer");
    }
    public String getManufacturerUrl() {
        return (String)props.get("UPnP.device.manufacturerURL");
    }
    public String getModelDescription() {
        return (String)props.get("UPnP.device.modelDescription");
    }
    public String getModelName() {
        return (String)props.get("UPnP.device.modelName");
    }
    public String getModelNumber() {
        return (String)props.get("UPnP.device.modelNumber");
    }
    public String getModelUrl() {
        return (String)props.get("UPnP.device.modelURL");
    }
    public String getSerialNumber() {
        return (String)props.get("UPnP.device.serialNumber");
    }
    public String getUPC() {
        return (String)props.get("UPnP.device.UPC");
    }
    public String getXDLNADOC() {
        return (String)props.get(ExportedDevice.X_DLNADOC);
    }

    public Dictionary getProps() {
        return props;
    }

    /**
     * Null until setProperties() is called; every getter then throws NullPointerException.
     */
    private Dictionary props;

}
