package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.ListenerWrapper;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * Tracks the UPnPEventListener services and attaches them (through ListenerAdder
 * jobs) to the cached UPnP services matching their upnp.filter property.
 */
public class EventManager implements ServiceListener, ObjectCreator {
	/**
	 * The index into Logger.dbgProps that switches on the debug traces of this class.
	 */
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.EventManager");
	private static final String FILTER_OBJECT = "Filter.Object";
	private static final String ADDER_NAME_PREFIX = Statics.UPNP_CP_PREFIX + "Listener adder ";

	/** Integer id -> ListenerWrapper */
	public Map holderIdToListenerWrapper = new Hashtable(5);
	/** Integer id -> ServiceReference of a listener whose add job has not finished yet */
	public Map pendingAdd = new Hashtable(5);
	/** Integer id -> the UPnPEventListener service object */
	public Map holderIdToHolder = new Hashtable(5);
	/** Integer id -> ServiceReference */
	public Map holderIdToListenerSRef = new Hashtable(5);
	/** ServiceReference -> Integer id */
	public Map listenerSRefToHolderId = new Hashtable(5);

	/**
	 * ServiceReference -> Integer id of every listener seen while it stays registered.
	 * Unlike listenerSRefToHolderId, ListenerAdder does not clear it when nothing matches.
	 */
	private Hashtable ids = new Hashtable(5);

	private int lastId = 0;

	public EventManager() {
	}

	/**
	 * ObjectCreator: every call gives a new ListenerAdder job, with no listener set yet.
	 */
	public Object getInstance() {
		return new ListenerAdder();
	}

	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				addListener(ref, null);
				break;
			case ServiceEvent.UNREGISTERING:
				removeListener(ref);
				break;
			// The upnp.filter may have changed. The remove drops the id from ids, so the add that
			// follows gives a new id and a new wrapper and matches the listener again.
			case ServiceEvent.MODIFIED:
				removeListener(ref);
				addListener(ref, null);
				break;
		}
	}

	/**
	 * Attaches the listeners interested in the services of a just cached root device.
	 * The registry is queried again: ListenerAdder drops the pending state of listeners that
	 * matched no cached service, and listeners registered before the control point started
	 * (or while the cache was missing) were never seen.
	 * Called by the Cache under its lock.
	 */
	void addedRootDevice(UPnPDeviceImpl dev) {
		ServiceReference[] refs = null;
		try {
			refs = Shared.bc.getServiceReferences(UPnPEventListener.class.getName(), null);
		} catch (Exception e) {
			Logger.trace(Logger.TYPE_ERROR, "EventManager.java", 82, "EventManager", "addedRootDevice", "Unable to get the event listeners.", e);
		}
		// The registry returns null when no listener is registered; it is also null here after an
		// exception.
		if (refs == null) {
			return;
		}
		// Scratch table for matches, which clears and refills it for each service.
		Hashtable props = new Hashtable(4);
		for (int i = 0; i < refs.length; i++) {
			Map lprops = getListenerProps(refs[i]);
			if (lprops != null && matches(dev, getFilter(lprops), props)) {
				addListener(refs[i], lprops);
			}
		}
	}

	/**
	 * Detaches the listeners from the services of the device and its embedded devices.
	 * The listeners stay registered and are attached again when the device comes back.
	 */
	void removedRootDevice(UPnPDeviceImpl dev, boolean unsubscribe) {
		UPnPServiceImpl[] servs = dev.getServicesI();
		if (servs != null) {
			for (int i = 0; i < servs.length; i++) {
				if (!unsubscribe) {
					// the device is gone: do not send UNSUBSCRIBE
					servs[i].disableUnsubscribe();
				}
				while (servs[i].removeEventListener() != null);
			}
		}
		UPnPDeviceImpl[] emb = dev.getEmbeddedDevices();
		// Embedded services are detached by the same recursion.
		for (int i = 0; i < emb.length; i++) {
			removedRootDevice(emb[i], unsubscribe);
		}
	}

	/**
	 * Starts an add job for the listener. A known listener keeps its id and wrapper.
	 * The wrapper is created here, before any job runs, so that concurrent jobs of one
	 * listener share it.
	 * @param props the listener properties from getListenerProps, or null to build them
	 */
	private synchronized void addListener(ServiceReference ref, Map props) {
		// Props are built from the reference only when the caller has not built them already.
		if (props == null && (props = getListenerProps(ref)) == null) {
			// without a usable filter the listener gets no events from the cp
			return;
		}
		if (Statics.cache == null || Statics.listenerAdders == null) {
			// nothing is cached yet: addedRootDevice attaches it later
			return;
		}
		// the job ungets the service if no cached service matches; removeListener ungets it once
		UPnPEventListener listener = (UPnPEventListener) Shared.bc.getService(ref);
		if (listener == null) {
			return;
		}
		// The id is kept only while its wrapper still exists; otherwise the listener gets a new id
		// and a new wrapper.
		Integer id = (Integer) ids.get(ref);
		if (id == null || holderIdToListenerWrapper.get(id) == null) {
			id = Integer.valueOf(++lastId);
			ListenerWrapper wrapper = new ListenerWrapper();
			wrapper.id = id;
			wrapper.listener = listener;
			ids.put(ref, id);
			holderIdToListenerWrapper.put(id, wrapper);
		}
		// put returns the earlier object. Releasing the extra getService here keeps one service
		// use per id, which removeListener ungets once.
		if (holderIdToHolder.put(id, listener) != null) {
			// held already: one use of the service per listener
			Shared.bc.ungetService(ref);
		}
		holderIdToListenerSRef.put(id, ref);
		listenerSRefToHolderId.put(ref, id);
		// Marks an add job as not yet finished; ListenerAdder is the one that reads it.
		pendingAdd.put(id, ref);
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(Logger.TYPE_DEBUG, "EventManager.java", 151, "EventManager", "addListener", "Adding listener " + id + " with filter " + getFilter(props), null);
		}
		runAdder(listener, props, true, id);
	}

	private void removeListener(ServiceReference ref) {
		Integer id;
		// Only the map updates are locked; queuing the job and ungetService run outside the lock.
		synchronized (this) {
			id = (Integer) ids.remove(ref);
			// A listener that was never added has nothing to undo.
			if (id == null) {
				return;
			}
			holderIdToHolder.remove(id);
			holderIdToListenerSRef.remove(id);
			listenerSRefToHolderId.remove(ref);
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(Logger.TYPE_DEBUG, "EventManager.java", 168, "EventManager", "removeListener", "Removing listener " + id, null);
		}
		if (Statics.listenerAdders != null) {
			// detaches the wrapper from its services, UNSUBSCRIBE when a service has no listener left
			runAdder(null, null, false, id);
		}
		// Balances the single getService kept in holderIdToHolder.
		Shared.bc.ungetService(ref);
	}

	/**
	 * Jobs come from the pool and run on the thread pool, named with the prefix plus the id, e.g.
	 * "... Listener adder 3".
	 */
	private void runAdder(UPnPEventListener listener, Map props, boolean doAdd, Integer id) {
		ListenerAdder adder = (ListenerAdder) Statics.listenerAdders.getObject();
		adder.setListener(listener, props, doAdd, id);
		Shared.tp.execute(adder, ADDER_NAME_PREFIX + id);
	}

	/**
	 * @return the properties for ListenerAdder: the upnp.filter Filter, or the parsed
	 *         upnp.filter String under "Filter.Object"; null if there is no valid filter
	 */
	private static Map getListenerProps(ServiceReference ref) {
		Object f = ref.getProperty(UPnPEventListener.UPNP_FILTER);
		Hashtable props = new Hashtable(2);
		if (f instanceof Filter) {
			props.put(UPnPEventListener.UPNP_FILTER, f);
		} else if (f instanceof String) {
			try {
				props.put(FILTER_OBJECT, Shared.bc.createFilter((String) f));
			} catch (Exception e) {
				Logger.trace(Logger.TYPE_ERROR, "EventManager.java", 196, "EventManager", "getListenerProps", "Invalid " + UPnPEventListener.UPNP_FILTER + ": " + f, e);
				return null;
			}
		} else {
			return null;
		}
		return props;
	}

	/**
	 * A Filter object property wins over one parsed from a String.
	 */
	private static Filter getFilter(Map props) {
		Filter filter = (Filter) props.get(UPnPEventListener.UPNP_FILTER);
		return filter != null ? filter : (Filter) props.get(FILTER_OBJECT);
	}

	/**
	 * @return true if the filter matches a service of the device or of its embedded devices
	 */
	private static boolean matches(UPnPDeviceImpl dev, Filter filter, Hashtable props) {
		UPnPServiceImpl[] servs = dev.getServicesI();
		if (servs != null) {
			for (int i = 0; i < servs.length; i++) {
				// Cleared for each service so the properties of an earlier service cannot make a
				// later one match.
				props.clear();
				Statics.fillProp(props, servs[i]);
				if (filter.match(props)) {
					return true;
				}
			}
		}
		UPnPDeviceImpl[] emb = dev.getEmbeddedDevices();
		for (int i = 0; i < emb.length; i++) {
			if (matches(emb[i], filter, props)) {
				return true;
			}
		}
		return false;
	}
}
