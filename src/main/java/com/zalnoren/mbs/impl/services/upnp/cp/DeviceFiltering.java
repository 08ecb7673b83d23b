package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Accept and reject LDAP filters over the UPnPDevice properties of the discovered root
 * devices. A device is accepted when there is no accept filter or one of them matches,
 * and no reject filter matches. The filters come from the UPnPControlPoint service and
 * from the configuration (PID mbs.upnp.cp.devicefilter).
 */
public class DeviceFiltering implements ManagedService {
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.DeviceFiltering");

	public static final String PID = "mbs.upnp.cp.devicefilter";

	/**
	 * Configuration keys: a String, String[] or Vector of LDAP filters.
	 */
	public static final String ACCEPT_FILTERS = UPnPConstants.UPNP_CONTROL_POINT_FILTER + ".accept";
	public static final String REJECT_FILTERS = UPnPConstants.UPNP_CONTROL_POINT_FILTER + ".reject";

	/** the attribute names of an LDAP filter: after an unescaped '(' and before the operator */
	private static final Pattern ATTRIBUTE = Pattern.compile("(?<!\\\\)\\(\\s*([^()&|!=<>~]+?)\\s*[~<>]?=");

	/** The id of a filter handed out by addAccept/RejectDeviceFilter. */
	private static class DeviceFilter {
		final Filter filter;
		/** the filter names only UPnP.device.UDN, so it can be decided before the description is read */
		final boolean udnOnly;

		DeviceFilter(String ldap) throws InvalidSyntaxException {
			filter = Shared.bc.createFilter(ldap);
			Matcher m = ATTRIBUTE.matcher(ldap);
			boolean found = false;
			boolean other = false;
			while (m.find()) {
				found = true;
				other |= !UPnPDevice.UDN.equalsIgnoreCase(m.group(1));
			}
			udnOnly = found && !other;
		}

		public String toString() {
			return filter.toString();
		}
	}

	private final Vector accept = new Vector(2);
	private final Vector reject = new Vector(2);
	/** the filters from the last configuration, replaced by the next one */
	private final Vector configured = new Vector(2);

	public DeviceFiltering() {
	}

	public Dictionary getServiceProperties() {
		Hashtable props = new Hashtable(1, 1);
		props.put(Constants.SERVICE_PID, PID);
		return props;
	}

	public void updated(Dictionary properties) throws ConfigurationException {
		Vector newAccept = parse(properties, ACCEPT_FILTERS);
		Vector newReject = parse(properties, REJECT_FILTERS);
		synchronized (this) {
			accept.removeAll(configured);
			reject.removeAll(configured);
			configured.clear();
			accept.addAll(newAccept);
			reject.addAll(newReject);
			configured.addAll(newAccept);
			configured.addAll(newReject);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(Logger.TYPE_DEBUG, "DeviceFiltering.java", 91, "DeviceFiltering", "updated", "accept: " + accept + " reject: " + reject, null);
		}
		filtersChanged();
	}

	public Object addAcceptDeviceFilter(String ldap) throws InvalidSyntaxException {
		return add(accept, ldap);
	}

	public Object addRejectDeviceFilter(String ldap) throws InvalidSyntaxException {
		return add(reject, ldap);
	}

	public void removeDeviceFilter(Object id) {
		boolean removed;
		synchronized (this) {
			removed = accept.remove(id) | reject.remove(id);
		}
		if (removed) {
			filtersChanged();
		}
	}

	/**
	 * The early check, before the description is read: only the filters that name
	 * nothing but UPnP.device.UDN can decide here.
	 */
	public synchronized boolean isDeviceAcceptedByFilters(String uuid) {
		Hashtable props = new Hashtable(1, 1);
		props.put(UPnPDevice.UDN, uuid);
		boolean accepted = accept.isEmpty();
		for (int i = 0; i < accept.size() && !accepted; i++) {
			DeviceFilter f = (DeviceFilter) accept.elementAt(i);
			// a filter on other properties may still accept it
			accepted = !f.udnOnly || f.filter.match(props);
		}
		for (int i = 0; i < reject.size() && accepted; i++) {
			DeviceFilter f = (DeviceFilter) reject.elementAt(i);
			accepted = !(f.udnOnly && f.filter.match(props));
		}
		return accepted;
	}

	/**
	 * @param descriptions the UPnPDevice properties of the root device
	 */
	public synchronized boolean isDeviceAcceptedByFilters(String udn, Dictionary descriptions) {
		boolean accepted = accept.isEmpty();
		for (int i = 0; i < accept.size() && !accepted; i++) {
			accepted = ((DeviceFilter) accept.elementAt(i)).filter.match(descriptions);
		}
		for (int i = 0; i < reject.size() && accepted; i++) {
			accepted = !((DeviceFilter) reject.elementAt(i)).filter.match(descriptions);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(Logger.TYPE_DEBUG, "DeviceFiltering.java", 146, "DeviceFiltering", "isDeviceAcceptedByFilters", udn + " accepted: " + accepted, null);
		}
		return accepted;
	}

	private Object add(Vector filters, String ldap) throws InvalidSyntaxException {
		DeviceFilter f = new DeviceFilter(ldap);
		synchronized (this) {
			filters.addElement(f);
		}
		filtersChanged();
		return f;
	}

	/** Removes the cached devices that the filters reject now. */
	private void filtersChanged() {
		Cache cache = Statics.cache;
		if (cache != null) {
			cache.cleanFilteredDevices();
		}
	}

	private static Vector parse(Dictionary properties, String key) throws ConfigurationException {
		Vector result = new Vector(2);
		Object value = properties == null ? null : properties.get(key);
		String[] ldaps = value instanceof String ? new String[] {(String) value} : value instanceof String[] ? (String[]) value
				: value instanceof Collection ? (String[]) ((Collection) value).toArray(new String[0]) : new String[0];
		for (int i = 0; i < ldaps.length; i++) {
			try {
				result.addElement(new DeviceFilter(ldaps[i]));
			} catch (InvalidSyntaxException e) {
				throw new ConfigurationException(key, "invalid LDAP filter: " + ldaps[i], e);
			}
		}
		return result;
	}
}
