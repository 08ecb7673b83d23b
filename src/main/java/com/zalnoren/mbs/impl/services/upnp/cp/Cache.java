/*
 * Keeps a cache of discovered UPnP root devices, their embedded devices and their services, and
 * drops each root when its lease runs out. rootDevs holds the root entries and is locked on
 * itself. devices and serv are flat lookup tables: addDevice fills them by walking down from a
 * root, and removeRootDevice empties them the same way. Root entries are also linked into a list
 * sorted by expiration time, with its head in root, guarded by rootLock. After each change
 * updateTimer schedules timer for the head's expiry, and timer removes roots while the head has
 * expired; adds and removals notify the device and event managers held in Statics.ssdp.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.service.upnp.UPnPService;

public class Cache implements TimerListener {    
    /**
     * The returned index selects this class's flag in Logger.dbgProps, which gates every debug
     * trace below.
     */
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.Cache");	  
    /**
     * This is the only event type this class registers or removes with the execution context, and
     * updateTimer also passes it straight to timer.
     */
    private static final int TIMER_EVENT_TYPE = 0;
    /**
     * Holds root entries only, keyed by UDN; each access is made under synchronized(rootDevs).
     */
    private Map rootDevs;
    /**
     * Keyed by UDN, holding the root and every embedded device reached by addDevice.
     */
    private Hashtable devices;
    /**
     * Keyed by parent UDN + UDN_ID_SEPARATOR + service id, the same key CacheEntry builds, so
     * removals can rebuild it.
     */
    private Hashtable serv;
    static final String UDN_ID_SEPARATOR = "PKK";
    
    /**
     * Head of the expiration list, with the earliest expiry first, linked through
     * CacheEntry.next/priv; only root entries are linked in.
     */
    private CacheEntry root;
    private final Object rootLock = new Object();

    /**
     * Once set, updateTimer only unregisters the listener and never schedules again.
     */
    private boolean terminated = false;

    private final UPnPExecutionContext upnpExecContext;
        
    public Cache(UPnPExecutionContext upnpExecContext) {
    	this.upnpExecContext = upnpExecContext;
        rootDevs = new HashMap(10);
        devices = new Hashtable(10);
        serv = new Hashtable(10);
    }
    
    /**
     * Refreshes the lease of a root that is already cached as this same object and reports whether
     * it did; managers are not notified here, unlike addRootDevice.
     */
    public boolean updateRootDevice(UPnPDeviceImpl upnpDevice, long ttl) {
        // only root devices are updated, anything else leaves the cache unchanged
        if (!upnpDevice.isRoot())
            return false;
        
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        {
            Logger.trace(0, "Cache.java", 64, "Cache", "updateRootDevice", "Updating: " + upnpDevice.getUDN() + " in the cache", null);
        }
        
        // ttl is scaled by 1000 to tick units: with tick 5000 and ttl 1800, the entry expires at
        // 1,805,000.
        final CacheEntry newCacheEntry = new CacheEntry(upnpDevice, Time.getTick() + ttl*1000, Time.getTick(), upnpDevice.getNetworkInterface());
        CacheEntry prevCacheEntry = null;

        synchronized(rootDevs)
        {
            prevCacheEntry = (CacheEntry) rootDevs.get(newCacheEntry.hashKey());

            // The test is on identity, so a different object with the same UDN counts as not
            // cached and returns false.
            if (prevCacheEntry == null || prevCacheEntry.getDevice() != upnpDevice)
            {
                // device not in cache
                return false;
            }
            
            prevCacheEntry.setExpTime(newCacheEntry.getExpTime());
            prevCacheEntry.setAddTime(newCacheEntry.getAddTime());
            // The expiry changed, so the entry is moved to keep the list sorted and the timer is
            // rescheduled.
            updateInExpList(prevCacheEntry);
            
            return true;
        }
    }

    /**
     * Does nothing if either manager is missing or the device is not a root. A known UDN with
     * unchanged structure is refreshed in place; changed structure or an unknown UDN leads to a
     * fresh insert and add notifications.
     */
    public void addRootDevice(UPnPDeviceImpl newUPnPDevice, long ttl) {
        DeviceManager deviceManagerLocal = Statics.ssdp.deviceMgr;
        EventManager eventManagerLocal = Statics.ssdp.eventMgr;
        
        if (null == deviceManagerLocal || null == eventManagerLocal)
        {
        	// the managers are not available
        	return;
        }
        
        if (newUPnPDevice.isRoot()) {
            // if the device is a root then do an addition in the cache
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]){
            	Logger.trace(0, "Cache.java", 88, "Cache", "add", "Adding: " +
                    newUPnPDevice.getUDN() + " in the cache", null);
            }

            final CacheEntry newCacheEntry = new CacheEntry(
                    												newUPnPDevice, Time.getTick() + ttl*1000, Time.getTick(), newUPnPDevice.getNetworkInterface()
                    											  );
            
            synchronized (rootDevs)
            {
            CacheEntry prevCacheEntry = (CacheEntry) rootDevs.get(newCacheEntry.hashKey());
            // isUpdatedUPnPDevice returns false for a null old device, so prevCacheEntry is
            // non-null inside this branch.
            if (isUpdatedUPnPDevice(null != prevCacheEntry? prevCacheEntry.getDevice() : null, newUPnPDevice))
            {
                // the device has been updated - remove the previous version from the cache
                removeRootDevice(prevCacheEntry.hashKey(), false, "updated device description");
                
                // shortcut the latter logic for re-using the old cache entry
                prevCacheEntry = null;
            }
            
            if (prevCacheEntry != null)
            {
                // device is in the cache, so update the time and return
                prevCacheEntry.setExpTime(newCacheEntry.getExpTime());
                prevCacheEntry.setAddTime(newCacheEntry.getAddTime());
                updateInExpList(prevCacheEntry);
                Map prevDeviceDescriptions = null;

                // The snapshot must be taken before assign below overwrites the old descriptions;
                // otherwise null is passed on.
                if (Statics.skipFakeDeviceUpdates)
                {
                    // collect the old descriptions for all devices embedded in this object
                    prevDeviceDescriptions = new HashMap();
                    collectDeviceDescriptions(prevCacheEntry.getDevice(), prevDeviceDescriptions);                    
                }
                
                // Copies the new device data into the already cached device object, so the cached
                // instance stays the same one.
                prevCacheEntry.assign(newCacheEntry);
                deviceManagerLocal.updateRootDevice(prevCacheEntry.getDevice(), prevDeviceDescriptions);
                return;
            }
            
            // device is not in the cache, so cache it
            rootDevs.put(newCacheEntry.hashKey(), newCacheEntry);
            // Inserting the entry also reschedules the timer if the new entry became the head.
            addInExpList(newCacheEntry, true);
            addDevice(newCacheEntry, newUPnPDevice, ttl, newUPnPDevice.getNetworkInterface());

            // notify the DM and EM
            deviceManagerLocal.addedRootDevice(newUPnPDevice);
            eventManagerLocal.addedRootDevice(newUPnPDevice);            
            }
            
            Logger.trace(3, "Cache.java", 125, "Cache", "add", newUPnPDevice.getUDN().concat(" successfully cached."));
        }
    }
    
    /**
     * Puts ce into devices, puts a fresh entry for each service into serv, then recurses into the
     * embedded devices. Only the root entry goes into the expiration list; the nested entries
     * carry times but are never linked. A null services array is skipped, but the embedded-device
     * array is used without a null check.
     */
    private void addDevice(CacheEntry ce, UPnPDeviceImpl device, long ttl, InetAddress iface) {
        CacheEntry entry = null;
        UPnPDeviceImpl[] embDev = null;
                
        // add the device
        devices.put(ce.hashKey(), ce);
        
        // add services
        UPnPService[] deviceServices = device.getServices();
        if(null != deviceServices) {
            for(int i = 0; i < deviceServices.length; i ++) {
                serv.put((entry = new CacheEntry(deviceServices[i], Time.getTick() + ttl*1000, Time.getTick(), iface))
                         .hashKey(), entry);
            }
        }
        
        // add the embedded devices
        embDev = device.getEmbeddedDevices();
        for(int i = 0; i < embDev.length; i++) {
            entry = new CacheEntry(embDev[i], Time.getTick() + ttl*1000, Time.getTick(), iface);
            addDevice(entry, embDev[i], ttl, iface);
        }
    }

    /**
     * An unknown key only logs. Otherwise the order is: disable, notify the event manager then the
     * device manager, clear devices and serv, unlink from the expiration list, destroy. The device
     * is destroyed last, after nothing in the cache points to it.
     */
    public void removeRootDevice(Object hashKey, boolean unsubscribe, String reason){
    	if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
    	{
    		Logger.trace(0, "Cache.java", 146, "Cache", "removeRootDevice", "Removed: " + hashKey, null);
    	}
    	
        CacheEntry rootCe = null;
        UPnPDeviceImpl root_Dev = null;
        
        synchronized (rootDevs){
        	rootCe = (CacheEntry) rootDevs.remove(hashKey);
        }
        
        if(rootCe != null) {
            root_Dev = rootCe.getDevice();
            
            if(root_Dev != null) {
            	if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            	{
            		Logger.trace(0, "Cache.java", 157, "Cache", "removeRootDevice", "Remove procedure for Device " + root_Dev.getUDN() + " started", null);
            	}

            	root_Dev.disable();

            	DeviceManager deviceManagerLocal = Statics.ssdp.deviceMgr;
            	EventManager eventManagerLocal = Statics.ssdp.eventMgr;
                // On this path devices and serv keep the device's entries; only rootDevs and the
                // expiration list drop it.
                if (null == deviceManagerLocal || null == eventManagerLocal)
                {
                	// the managers are not available, still the entry leaves the expiration list
                	removeFromExpList(rootCe, true);
                	return;
                }

                eventManagerLocal.removedRootDevice(root_Dev, unsubscribe);
            	deviceManagerLocal.removedRootDevice(root_Dev);

            	// remove embedded devices
            	removeEmbeddedDevices(root_Dev, unsubscribe);
            	
                UPnPServiceImpl[] ser = root_Dev.getServicesI();
                if(null != ser)
                    for(int i = 0; i < ser.length; i++)
                    {
                    	// unsubscribe is false for lease expiry and for replacement in
                    	// addRootDevice, and true for filter rejection and cache clearing.
                    	if (!unsubscribe)
                    	{
                    		// the unsubscription is not needed at this point
                    		ser[i]. disableUnsubscribe();
                    	}
                    	
                        // Rebuilds the same composite key that CacheEntry used when the service
                        // entry was stored.
                        serv.remove(ser[i].getParentDevice()
                                            .getUDN() + UDN_ID_SEPARATOR + ser[i].getId());
                    }
                
                devices.remove(root_Dev.getUDN());                
                removeFromExpList(rootCe, true);

                root_Dev.destroy();

                Logger.trace(3, "Cache.java", 180, "Cache", "removeRootDevice", root_Dev.getUDN() + " removed from the cache, because of "+reason+'.');
        	}
        }
    }
    
    /**
     * Works for roots and embedded devices alike, since devices holds both; returns null for an
     * unknown UDN.
     */
    public UPnPDeviceImpl getDevice(String udn) {
        UPnPDeviceImpl result = null;
        CacheEntry ce = (CacheEntry) devices.get(udn);
        
        if (ce != null)
            result = ce.getDevice();
        
        return result;
    }
    
    /**
     * id must be the composite key parentUDN + UDN_ID_SEPARATOR + serviceId.
     */
    public UPnPServiceImpl getService(String id) {
        CacheEntry ce = (CacheEntry) serv.get(id);
        return ce != null ? ce.getService() : null;
    }

    /**
     * Looks up root entries only; embedded UDNs give null.
     */
    CacheEntry getCacheEntry(Object uuid) {
    	synchronized (rootDevs) {
			return (CacheEntry) rootDevs.get(uuid);
		}
    }

    /**
     * Scans every cached service and tests its properties against the OSGi filter. An empty cache
     * returns an empty array, not null.
     */
    public UPnPServiceImpl[] getService(Filter filter) {
        final List matches = new ArrayList(2);
        Enumeration en = serv.elements();
        Hashtable props = new Hashtable(4);
        while(en.hasMoreElements()) {
            UPnPServiceImpl service = ((CacheEntry)en.nextElement()).getService();
            if(service != null) {
                Statics.fillProp(props, service);
                if(filter.match(props)) matches.add(service);
            }
            // The same table is reused, so it is cleared each round to keep one service's
            // properties out of the next match.
            props.clear();
        }
        return (UPnPServiceImpl[]) matches.toArray
                                   (new UPnPServiceImpl[matches.size()]);        
        
    }

    /**
     * Depth-first: each embedded device's services are removed before its own embedded devices.
     */
    private void removeEmbeddedDevices(UPnPDeviceImpl upnpDevice, boolean unsubscribe)
    {
        UPnPDeviceImpl[] devs = upnpDevice.getEmbeddedDevices();
        
        // The array is assumed non-null here; an empty one ends the recursion.
        if (0 == devs.length)
        {
            // no embedded devices - just exit
            return;
        }
        
        for(int i = 0; i < devs.length; i++) {
            devices.remove(devs[i].getUDN());
            
            UPnPServiceImpl[] servs = devs[i].getServicesI();
            if(null != servs)
                for(int j = 0; j < servs.length; j++)
                {
                	if (!unsubscribe)
                	{
                		// the unsubscription is not needed at this point
                		servs[j].disableUnsubscribe();
                	}
                	
                	serv.remove(servs[j].getParentDevice()
                                        .getUDN() + UDN_ID_SEPARATOR + servs[j].getId());
                }

            removeEmbeddedDevices(devs[i], unsubscribe);
        }
    }
    
    /**
     * Inserts ce in ascending order of expiry, before the first entry whose time is not smaller,
     * so ties go in front. With times 100 and 300, a new 300 goes before the old 300 and a new 400
     * is appended. If ce is already the head, nothing happens. Setting ce to null ends the loop.
     */
    private void addInExpList(CacheEntry ce, boolean fixTimer) {
        synchronized (rootLock)
        {
            if (null == root)
            {
                // first element - just copy it
                root = ce;
            }
            else if (ce != root)
            {
                // do the add only if ce != root
                CacheEntry tmp = root;
                
                // the list is sorted by expiration time
                while (tmp != null && ce != null)
                {
                    if (tmp.getExpTime() < ce.getExpTime())
                    {
                        if (tmp.next == null)
                        {
                            // we have a tail - add it here
                            tmp.next = ce;
                            ce.priv = tmp;
                            ce = null;
                        }
                        else
                        {
                            // get the element to the 'next' position
                            tmp = tmp.next;
                        }
                    }
                    else
                    {
                        // insert before tmp
                        if (tmp.priv != null)
                        {
                            // not the first element in the list
                            tmp.priv.next = ce;
                        }
                        else
                        {
                            // change the 'root'
                            root = ce;
                        }
                        
                        ce.next = tmp;
                        ce.priv = tmp.priv;
                        
                        tmp.priv = ce;
                        ce = null;
                    }
                }
            }
        }
        
        // check if the timer needs to be modified
        if (fixTimer)
        {
            updateTimer();
        }
    }
    
    /**
     * Unlinks ce and clears its links. If ce was the only element, root becomes null and
     * updateTimer unregisters the listener.
     */
    private void removeFromExpList(CacheEntry ce, boolean fixTimer) {
        synchronized (rootLock)
        {
            if (null != root)
            {
	            if (ce == root)
	            {
	                // remove the root element
	                root = ce.next;
	            
	                if (root != null)
	                {
	                    // this will be the new 'root'
	                    root.priv = null;
	                    
	                    ce.next = null;
	                    ce.priv = null;
	                }
	            }
	            else
	            {
	                // remove the element
	                if (ce.next != null)
	                	ce.next.priv = ce.priv;
	                
	                if (ce.priv != null)
	                	ce.priv.next = ce.next;
	                
	                ce.next = null;
	                ce.priv = null;
	            }
            }
        }
        
        // update the timer
        if (fixTimer){
        	updateTimer();
        }
    }
    
    /**
     * Finds the element equal to ce, which means the same hash key (UDN), then removes and
     * re-inserts it with its new expiry. The nested calls skip the timer so that it is updated
     * only once, at the end.
     */
    private void updateInExpList(CacheEntry ce) {
        synchronized (rootLock)
        {
            CacheEntry tmp = root;
            
            if (null != root)
            {
                while(null != tmp)
                {
                    if (tmp.equals(ce))
                    {
                        // get the object and update its position
                        removeFromExpList(tmp, false);
                        addInExpList(tmp, false);
                        // The removal cleared tmp.next, so the walk is stopped here instead of
                        // following it.
                        tmp = null;
                    }
                    else
                    {
                        tmp = tmp.next;
                    }
                }
            }
        }
        
        // update the timer
    	updateTimer();
    }
    
	/**
	 * Calling updateTimer right away unregisters the listener, so no more expiry callbacks are
	 * scheduled.
	 */
	public void terminate()
	{
		terminated = true;
		updateTimer();
	}

	/**
	 * Cleans the internal cache from devices that are rejected by the filters
     * This is usually called when the filters' definitions are changed
	 */
	public void cleanFilteredDevices()
	{
		synchronized (rootDevs)
		{
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
			{
				Logger.trace(0, "Cache.java", 363, "Cache", "cleanFilteredDevices", "rootDevs: " + rootDevs);
			}
			
            if (rootDevs.isEmpty())
            {
                return;
            }
            
            // A snapshot is needed because removeRootDevice removes from rootDevs during the loop.
            final CacheEntry[] rootDeviceCacheEntries = (CacheEntry[]) rootDevs.values().toArray(new CacheEntry[rootDevs.size()]);
			
			for (int i = 0; i < rootDeviceCacheEntries.length; i++)
			{
                final CacheEntry ce = rootDeviceCacheEntries[i];
                final String udn = ce.getDevice().getUDN();
				
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
				{
					Logger.trace(0, "Cache.java", 372, "Cache", "cleanFilteredDevices", "will check if device " + udn + " is accepted by the new filters");
				}
				
				// check if the device should be removed from the cache
                if (!Statics.devFilter.isDeviceAcceptedByFilters(udn, ce.getDevice().getDescriptions(null)))
                {
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
					{
						Logger.trace(0, "Cache.java", 374, "Cache", "cleanFilteredDevices", "force removing device " + udn);
					}

                    // the device should be removed from the cache
                    removeRootDevice(ce.hashKey(), true, "filter rejection");
                }
			}
		}
	}
	
	/**
	 * Holding the rootDevs lock keeps adds and refreshes out, since they lock it too; the loop
	 * runs until no roots remain.
	 */
	public void clearCache()
	{
		synchronized (rootDevs)
		{
			while (rootDevs.size() > 0)
			{
			    final Object[] rootDevsKeys = rootDevs.keySet().toArray();
			    for (int i = 0; i < rootDevsKeys.length; i++)
			    {
			        removeRootDevice(rootDevsKeys[i], true, "cache cleaning");
	            }
			}
		}
	}

	/**
	 * Removes every root at the head whose time has been reached. Any Throwable is caught so that
	 * the finally block can always reschedule.
	 */
	public void timer(int event)
	{
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
		{
			Logger.trace(0, "Cache.java", 393, "Cache", "timer", "Received timer notification.");
		}

		try
		{
		    Object expiredRootDeviceHashKey;
		    // removeRootDevice unlinks the head, even when the managers are missing, so each pass
		    // moves on and the loop ends.
		    while (null != (expiredRootDeviceHashKey = getExpiredRootDeviceHashKey()))
		    {
		        // remove the device from the cache
		        removeRootDevice(expiredRootDeviceHashKey, false, "timeout expired");
		    }
		}
		catch(Throwable th)
		{
			Logger.trace(1, "Cache.java", 401, "Cache", "timer", "An error while processing timer notification.", th);
		}
		finally
		{
			// update the timer in the exp list
			updateTimer();
		}
	}
	
	/**
	 * Returns the head's key only when its expiry has been reached, and otherwise null; it does
	 * not unlink the head itself.
	 */
	private Object getExpiredRootDeviceHashKey()
	{
		synchronized (rootLock)
		{
		    return null != root && Time.getTick() >= root.getExpTime()? root.hashKey() : null;
		}
	}
	
	private void updateTimer()
	{
		if (terminated)
		{
			upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
			return;
		}

        long notifyAfter = 0;
		synchronized (rootLock)
		{
			// nothing left to expire
			if (null == root)
			{
				upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
				return;
			}

			// Example: with a head expiry of 1,805,000 and a tick of 1,800,000, the listener is
			// set to fire after 5000.
			notifyAfter = root.getExpTime() - Time.getTick();
		}
		
		// An expiry already reached is handled at once. timer's finally block calls back into
		// updateTimer, which recurses until the list is empty or the head lies in the future.
		if (notifyAfter <= 0)
		{
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
			{
				Logger.trace(0, "Cache.java", 427, "Cache", "updateTimer", "An internal timer notification.");
			}
			
			// the time has already expired, so process it right away
			upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
			timer(TIMER_EVENT_TYPE);
		}
		else
		{
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
			{
				Logger.trace(0, "Cache.java", 431, "Cache", "updateTimer", "Add timer listener for notification after: " + notifyAfter);
			}
			
			upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
		}
	}
		
	/**
	 * Treats a device as changed only by its structure: a different embedded-device count, a
	 * service array that is null on one side only, or a different service count. For example, 2
	 * old services and 3 new ones give true. A null old device gives false.
	 */
	private boolean isUpdatedUPnPDevice(UPnPDeviceImpl oldUPnPDevice, UPnPDeviceImpl newUPnPDevice)
	{
		if (null == oldUPnPDevice)
		{
			return false;
		}
		
		// TODO: check for device type, friendly name etc. changed 		
		if (oldUPnPDevice.getEmbeddedDevices().length != newUPnPDevice.getEmbeddedDevices().length)
		{
			return true;
		}
		
		final UPnPService[] oldUPnPDeviceServices = oldUPnPDevice.getServicesI();
		final UPnPService[] newUPnPDeviceServices = newUPnPDevice.getServicesI();
		
		if (null == oldUPnPDeviceServices)
		{
			return null != newUPnPDeviceServices;
		}
		
		if (null == newUPnPDeviceServices)
		{
			return true;
		}
		
		return oldUPnPDeviceServices.length != newUPnPDeviceServices.length;
	}

    /**
     * Fills the map keyed by UDN in post-order, embedded devices first and then this device;
     * repeated UDNs overwrite earlier ones.
     */
    private static void collectDeviceDescriptions(UPnPDeviceImpl upnpDevice, Map deviceDescriptions)
	{
		// process the embedded devices
		final UPnPDeviceImpl[] embeddedDevices = upnpDevice.getEmbeddedDevices();
		if (null != embeddedDevices)
		{
			for (int i = 0; i < embeddedDevices.length; i++)
			{
				collectDeviceDescriptions(embeddedDevices[i], deviceDescriptions);
			}
		}
		
		// process the current device
		deviceDescriptions.put(upnpDevice.getUDN(), upnpDevice.getDescriptions(null));
	}
}
