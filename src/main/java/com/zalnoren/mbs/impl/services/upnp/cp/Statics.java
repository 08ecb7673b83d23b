package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Responsible for creation and destruction of all the needed resources.
 * 
 */
public class Statics {

	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.Statics"); // Do not edit!
	public static final String UPNP_CP_PREFIX = "[UPnPDriver.ControlPoint] - ";

	public static final String IP_FILTER_KEY = "ip";
	
	static String cacheControl = "";

	public static int evSinckPort = -1;

	public static SSDPServer ssdp;

	public static Cache cache;

	public static DeviceFiltering devFilter;

	/*
	 * IP -> UUID -> URLs.
	 */
	public static Map pendingIn;

	public static Map pendingOut;

	/**
	 * Filters devices by client ip address.
	 */
	public static Filter clientIPFilter;

	static Map sidSubMan;

	static Map servSubMan;

	static List waitingRequests;

	static final Object WAITING_REQUESTS_SYNC = new Object();

	static long waitingRequestsCount = 0;

	static long ignoreSSDPAliveFor = 18;

	static boolean skipFakeDeviceUpdates = false;
	
	/**
	 * If true then tries to parse also incoming deviceDescription with unknown minor version.<br>
	 * <b>Default value:</b> true
	 */
	public static boolean tryToParseUnknownMinorVersion = true;

	/**
	 * Maps device/service keys to dictionaries of replacement urls.
	 */
	public static Map urlReplacements = new HashMap(1);

	public static String[] hdrs = {"ST", "NT", "NTS", "USN", "HOST",
			"CACHE-CONTROL", "LOCATION", "SERVER", "ST", "MAN",
			"OPT", "NLS"};

	public static ObjectPool evSenders;

	public static long ignoreInvalidDCPDLocationFor = 60000;

	public static ObjectPool listenerAdders;

	public static ObjectPool datagramListeners;

	private static boolean freed = true;

	/**
	 * Stops the ENTIRE CP!
	 */
	public static boolean generalStop = false;

	public static String[] exportBaseUrl = new String[1];

	public static void init() throws Exception {
		pendingIn = new HashMap(2);
		pendingOut = new HashMap(2);
		sidSubMan = new HashMap(5);
		servSubMan = new HashMap(5);
		waitingRequests = new ArrayList(5);
		urlReplacements = new HashMap(2);

		devFilter = new DeviceFiltering();

		evSenders = new ObjectPool(UPnPServiceImpl.EventSender.class, 4, 10, 4);

		ssdp = new SSDPServer();

		updateProperties();

		ssdp.startBundle();
		Shared.ssdpServer = ssdp;

		freed = false;
		generalStop = false;
	}

	public static void free() {
		if (!freed) {
			freed = true;
			generalStop = true;
			synchronized (Statics.WAITING_REQUESTS_SYNC) {
				if (null != Statics.waitingRequests) {
					Statics.waitingRequests.clear();
				}
				Statics.waitingRequestsCount = 0;
			}

			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Statics.java", 143, "Statics", "free", "Stopping CP.", null);

			ssdp.stopBundle(true);

			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.trace(0, "Statics.java", 145, "Statics", "free", "CP stopped.", null);

			synchronized (sidSubMan) {
				sidSubMan.clear();
				servSubMan.clear();
			}

			if (evSenders != null) {
				evSenders.clear();
			}

			if (urlReplacements != null) {
				synchronized (urlReplacements) {
					urlReplacements.clear();
				}
			}
		}
	}

	private static void updateProperties() {
		int value = PropertiesAccess.getInteger("mbs.upnp.cp.mx", SSDPServer.mx);
		SSDPServer.mx = value > 1 ? value : 1;

		value = PropertiesAccess.getInteger("mbs.upnp.cp.msearchinterval", 0);
		SSDPServer.mSearchInterval = value > 0 ? value : 0;

		long v = PropertiesAccess.getLong("mbs.upnp.cp.ignore_ssdpalive_for", 18);
		ignoreSSDPAliveFor = (v > 1 ? v : 1) * 1000L;

		v = Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.cp.invalid_location_header_for", null), 60000L);
		ignoreInvalidDCPDLocationFor = v > 0 ? v : 1 * 1000L;
		
		if(PropertiesAccess.getProperty("mbs.upnp.cp.ignore-different-minor-version", null) != null){
			tryToParseUnknownMinorVersion = PropertiesAccess.getBoolean("mbs.upnp.cp.ignore-different-minor-version");
		}
		
		skipFakeDeviceUpdates = PropertiesAccess.getBoolean("mbs.upnp.cp.skipFakeDeviceUpdates");
		
		String clientIPFilterProp = PropertiesAccess.getProperty("mbs.upnp.cp.ipFilter");
		if(clientIPFilterProp != null){
			StringTokenizer filtersTokenizer = new StringTokenizer(clientIPFilterProp, ",");
			int tokCount = filtersTokenizer.countTokens();
			if(tokCount > 0){
				StringBuffer filterBuff = new StringBuffer();
				if(tokCount > 1){
					filterBuff.append("(|");
				}
				while(filtersTokenizer.hasMoreTokens()){
					filterBuff.append('(').append(IP_FILTER_KEY)
						.append('=').append(filtersTokenizer.nextToken().trim()).append(')');
				}
				if(tokCount > 1){
					filterBuff.append(')');
				}
				try {
					clientIPFilter = Shared.bc.createFilter(filterBuff.toString());
				} catch (InvalidSyntaxException ise) {
					Logger.trace(1, "Statics.java", 198, "Statics", "updateProperties",
								"The client ip filter is not valid LDAP filter: " + clientIPFilterProp, ise);
				}
			}
		}
	}

	public static String getEventSinck(InetAddress iface) {
		if (iface.getHostAddress().equals("0.0.0.0")) {
			try {
				iface = Shared.netInterfaces[0];
			} catch (Throwable t) {
				Logger.trace(1, "Statics.java", 210, "Statics", "getEventSinck", "An unexpected exception.", t);
			}
		}

		for (int i = 0; i < Shared.netInterfaces.length; i++) {
			if (Shared.netInterfaces[i].equals(iface)) {
				return new StringBuffer().append("http://").append(Shared.nip.getUrlHostAddress(iface)).append(":").append(
						Shared.httpServers[0].getLocalPort()).append("/ZalnoRen_UPnP_EventSinck").toString();
			}
		}
		return null;
	}

	public static void fillProp(Dictionary props, UPnPServiceImpl serv) {
		if(serv == null) return;
		final UPnPDeviceImpl dev = serv.getParentDevice();
		if (null != dev) {
			if (null != dev.getUDN()) {
				props.put("UPnP.device.UDN", dev.getUDN());
			}

			if (null != dev.getDeviceType()) {
				props.put("UPnP.device.type", dev.getDeviceType());
			}
		}

		if (null != serv.getId()) {
			props.put("UPnP.service.id", serv.getId());
		}

		if (null != serv.getType()) {
			props.put("UPnP.service.type", serv.getType());
		}
	}

	/**
	 * 
	 * @param type
	 * @param dp
	 * @param service
	 * @return URL or null
	 */
	public static String getExternalUrlFixup(String type, DeviceProp dp, ServiceProp service) {
		String result = null;
		synchronized (urlReplacements) {
			if (urlReplacements.isEmpty()) {
				return result;
			}

			String key = new StringBuffer().append("UPnP.device.UDN").append(dp.udn).append(":pkk:").append(service.id).toString();
			Dictionary dic = (Dictionary) urlReplacements.get(key);
			if (null != dic) {
				result = (String) dic.get(type);
			} else {
				key = new StringBuffer().append("UPnP.device.type").append(dp.deviceType).append(":pkk:").append(
						service.serviceType).toString();
				dic = (Dictionary) urlReplacements.get(key);
				if (null != dic) {
					Filter f = (Filter) dic.get("upnp.cp.filter");
					if (null != f) {
						if (dp.preGenProps == null) {
							dp.preGenProps = UPnPDeviceImpl.genProps(dp);
						}
						if (f.match(dp.preGenProps)) {
							result = (String) dic.get(type);
						}
					}
				}
			}
		}
		return result;
	}

	public static boolean removePendingInRequest(String uuid, String url, InetAddress localAddress) {
		Map ifaceUrls = (Map) pendingIn.get(localAddress);
		boolean isRemoved = false;
		if (null != ifaceUrls) {
			Set deviceUrls = (Set) ifaceUrls.get(uuid);
			if (null != deviceUrls) {
				if (null != url) {
					isRemoved = deviceUrls.remove(url);
				} else {
					isRemoved = !deviceUrls.isEmpty();
					deviceUrls.clear();
				}

				if (deviceUrls.isEmpty()) {
					ifaceUrls.remove(uuid);
					if (ifaceUrls.isEmpty()) {
						pendingIn.remove(localAddress);
					}
				}
			}
		}
		pendingIn.notifyAll();
		return isRemoved;
	}

	public static boolean addPendingInRequest(String uuid, String url, InetAddress localAddress) {
		Map ifaceUrls = (Map) pendingIn.get(localAddress);
		if (null == ifaceUrls) {
			ifaceUrls = new HashMap();
			pendingIn.put(localAddress, ifaceUrls);
		}
		Set deviceUrls = (Set) ifaceUrls.get(uuid);
		if (null == deviceUrls) {
			deviceUrls = new HashSet();
			ifaceUrls.put(uuid, deviceUrls);
		}
		return deviceUrls.add(url);
	}

	public static boolean arePendingInRequestsEmpty() {
		for (Iterator ifaceUrlsIter = pendingIn.values().iterator(); ifaceUrlsIter.hasNext();) {
			for (Iterator deviceUrlsIter = ((Map) ifaceUrlsIter.next()).values().iterator(); deviceUrlsIter.hasNext();) {
				Set deviceUrls = (Set) deviceUrlsIter.next();
				if (!deviceUrls.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

}
