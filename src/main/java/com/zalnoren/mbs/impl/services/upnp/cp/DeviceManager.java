package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Publishes the cached devices (a root and all its embedded devices) as
 * org.osgi.service.upnp.UPnPDevice services.
 */
public class DeviceManager {
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.DeviceManager");

	/*
	 * UDN -> ServiceRegistration
	 */
	private Hashtable registrations = new Hashtable(10);

	public DeviceManager() {
	}

	/**
	 * Registers the root device and its embedded devices. Called by the Cache
	 * once the device is cached.
	 */
	void addedRootDevice(UPnPDeviceImpl root) {
		register(root);
	}

	/**
	 * Sets the current descriptions of the root device and its embedded devices
	 * as their service properties.
	 * 
	 * @param prevDescriptions UDN -> Dictionary: the descriptions before the update;
	 * devices whose descriptions did not change are skipped. If null, all devices are updated.
	 */
	void updateRootDevice(UPnPDeviceImpl root, Map prevDescriptions) {
		UPnPDeviceImpl[] embedded = root.getEmbeddedDevices();
		for (int i = 0; i < embedded.length; i++) {
			updateRootDevice(embedded[i], prevDescriptions);
		}

		ServiceRegistration reg = (ServiceRegistration) registrations.get(root.getUDN());
		if (null == reg) {
			// not registered yet: its embedded devices are done above
			registerDevice(root);
			return;
		}
		Dictionary descriptions = root.getDescriptions(null);
		if (prevDescriptions != null) {
			Dictionary prev = (Dictionary) prevDescriptions.get(root.getUDN());
			if (prev != null && Shared.equals(prev, descriptions)) {
				return;
			}
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "DeviceManager.java", 64, "DeviceManager", "updateRootDevice", "Updating the properties of " + root.getUDN(), null);
		}
		reg.setProperties(descriptions);
	}

	/**
	 * Unregisters the root device and its embedded devices.
	 */
	void removedRootDevice(UPnPDeviceImpl root) {
		ServiceRegistration reg = (ServiceRegistration) registrations.remove(root.getUDN());
		if (reg != null) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceManager.java", 76, "DeviceManager", "removedRootDevice", "Unregistering " + root.getUDN(), null);
			}
			reg.unregister();
		}

		UPnPDeviceImpl[] embedded = root.getEmbeddedDevices();
		for (int i = 0; i < embedded.length; i++) {
			removedRootDevice(embedded[i]);
		}
	}

	// the embedded devices are registered first, so they are there when their parent appears
	private void register(UPnPDeviceImpl device) {
		UPnPDeviceImpl[] embedded = device.getEmbeddedDevices();
		for (int i = 0; i < embedded.length; i++) {
			register(embedded[i]);
		}
		registerDevice(device);
	}

	private void registerDevice(UPnPDeviceImpl device) {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "DeviceManager.java", 98, "DeviceManager", "registerDevice", "Registering " + device.getUDN(), null);
		}
		registrations.put(device.getUDN(), Shared.bc.registerService(UPnPDevice.class.getName(), device, device.getDescriptions(null)));
	}
}
