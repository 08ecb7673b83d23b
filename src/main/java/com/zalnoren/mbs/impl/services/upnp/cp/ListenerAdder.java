package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.ListenerWrapper;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * Pooled task: setListener fills the fields and run handles them once. run copies the fields to
 * locals and clears them before giving the object back to Statics.listenerAdders. After that point
 * a new setListener may refill the fields while this run is still working.
 */
class ListenerAdder implements Runnable {
	private UPnPEventListener listener;
	private Map properties;
	private boolean doAdd;
	private Integer id;

	public void setListener(UPnPEventListener listener, Map properties, boolean doAdd, Integer id) {
		this.listener = listener;
		this.properties = properties;
		this.doAdd = doAdd;
		this.id = id;
	}

	public void run() {
		UPnPEventListener current_listener = listener;
		Map props = properties;
		boolean add = doAdd;
		Integer id_local = id;
		listener = null;
		properties = null;
		id = null;

		// With no pool, nothing is done, not even the add or remove.
		if (Statics.listenerAdders == null) {
			return;
		}
		Statics.listenerAdders.releaseObject(this);

		if (add) {
			//get the services matching the filter from the service cache.
			//if there is no such service in the cache, drop the pending add and
			//abort the operation.

			Filter filter = (Filter) props.get(UPnPEventListener.UPNP_FILTER);
			if (filter == null) {
				// "Filter.Object" is read only when the UPNP_FILTER entry is absent. With neither
				// entry, or with no cache, the add is silently skipped and the pending entry
				// stays.
				filter = (Filter) props.get("Filter.Object");
			}

			if (Statics.cache != null && filter != null) {
				UPnPServiceImpl services[] = Statics.cache.getService(filter);
				if ((services != null) && (services.length > 0)) {
					//add the service into the listener wrapper
					ListenerWrapper wrapper = (ListenerWrapper) Statics.ssdp.eventMgr.holderIdToListenerWrapper.get(id_local);
					if (wrapper == null) {
						wrapper = new ListenerWrapper();
					}

					// A wrapper already mapped to this id keeps its listener and is reused, so
					// repeated adds for one id share one wrapper.
					if (wrapper.listener == null) {
						//this wrapper is just created. The current code should add it.
						wrapper.id = id_local;
						wrapper.listener = current_listener;
						Statics.ssdp.eventMgr.holderIdToListenerWrapper.put(id_local, wrapper);
					}

					for (int i = 0; i < services.length; i++) {
						services[i].addEventListener(wrapper);
					}

					//remove the listener from the pending structures
					Statics.ssdp.eventMgr.pendingAdd.remove(id_local);
				} else {
					//the service isn't available now. So remove the pending add and return.

					//get the sref
					ServiceReference sref = (ServiceReference) Statics.ssdp.eventMgr.pendingAdd.remove(id_local);
					// No matching service: every mapping for this id is dropped and the listener's
					// service reference from pendingAdd is released.
					Statics.ssdp.eventMgr.holderIdToHolder.remove(id_local);
					Statics.ssdp.eventMgr.holderIdToListenerSRef.remove(id_local);
					Statics.ssdp.eventMgr.listenerSRefToHolderId.remove(sref);
					Shared.bc.ungetService(sref);
				}
			}
		} else {//remove

			//wait if pendingAdd.get(id_local) != null
			while ((Statics.ssdp != null) && (Statics.ssdp.eventMgr != null) && (Statics.ssdp.eventMgr.pendingAdd != null) && (Statics.ssdp.eventMgr.pendingAdd.get(id_local) != null)) {
				synchronized (this) {
					try {
						wait(100);
					} catch (Exception e) {
						// interrupted: stop waiting, keep the interrupt
						Thread.currentThread().interrupt();
						break;
					}
				}
			}

			//remove the wrapper from the holderIdToListenerWrapper
			if ((Statics.ssdp != null) && (Statics.ssdp.eventMgr != null) && (Statics.ssdp.eventMgr.holderIdToListenerWrapper != null)) {
				ListenerWrapper wrapper = (ListenerWrapper) Statics.ssdp.eventMgr.holderIdToListenerWrapper.remove(id_local);

				//remove all listeners of wrapper from the sources
				if ((wrapper != null) && (wrapper.sources != null)) {
					// Iterating over a copy lets entries be removed from wrapper.sources inside
					// the loop.
					Object[] sources_local = wrapper.sources.toArray();
					for (int i = 0; i < sources_local.length; i++) {
						UPnPServiceImpl source = (UPnPServiceImpl) sources_local[i];
						wrapper.sources.remove(source);
						source.removeEventListener(wrapper);
					}
				}
			}
		}
	}
}
