/*
 * Keeps the exported UPnP devices indexed for lookup and schedules their periodic
 * re-advertisement. add and remove keep several indexes in step: a device table keyed by both
 * plain and encoded UDN, a root-device map, lists per device type and per service type, and SCPD
 * sizes keyed by encoded UDN plus encoded service ID. Root devices also join a timeout list; each
 * timer event checks only the head of that list and, once its expiry minus the re-announce margin
 * has passed, hands a readvertising request to Shared.tp, gives the device a new expiry and moves
 * it to the tail. updateTimer then re-arms the timer for the new head, or removes the listener
 * when the list is empty.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Cache implements TimerListener
{    
    /**
     * Index into Logger.dbgProps that switches this class's debug traces on or off.
     */
    private static int dbgIndex = Logger.addDebugProperty("mbs.upnp.debug.export.Cache");

    /**
     * The same event type is passed to both addTimerListener and removeTimerListener, so a removal
     * matches the listener that was added.
     */
    private static final int TIMER_EVENT_TYPE = 3;

    private static final String READVERTISING_NAME_PREFIX = "[UPnPDriver.Export] - "+" readvertising - ";
    
    /**
     * Every device, root or not, is stored twice: once under its plain UDN and once under its
     * encoded UDN. Reads take no extra lock and rely on Hashtable's own synchronization.
     */
    private Hashtable cache = new Hashtable(5);
    /**
     * Root devices only, keyed by plain UDN and guarded by this map's own monitor.
     */
    private Map rootDevs = new HashMap(5);
    /**
     * Values come from XMLGenerator.getSCPDSize when the device is added, so lookups never rebuild
     * the SCPD.
     */
    private Hashtable scpdSizes = new Hashtable(5);    
    /**
     * Both type maps hold a list per type; a list is dropped as soon as it becomes empty.
     */
    private Map deviceTypes = new HashMap(5);
    private Map serviceTypes = new HashMap(5);
    
    private final UPnPExecutionContext upnpExecContext;
    
    // timeout checker routines
    class RootDevice
    {
        /**
         * Pairs a root device with the tick at which its advertisement expires.
         */
        ExportedDevice rootDevice = null;
        long timeout = 0;
        
        /**
         * Equality is by identity of the wrapped device, so remove can build a fresh wrapper and
         * still find the queued one; hashCode uses the identity hash to stay consistent with this.
         */
        public boolean equals(Object o)
        {
            return this.rootDevice == ((RootDevice)o).rootDevice;
        }
        
        public int hashCode()
        {
            return System.identityHashCode(this.rootDevice);
        }
    }
    
    /**
     * Used as a queue: the timer only looks at index 0, and handled entries are appended at the
     * tail. All access, including updateTimer, happens while holding this list's monitor.
     */
    private List timeoutRootDev = new ArrayList();

    public Cache(UPnPExecutionContext context)
    {
        this.upnpExecContext = context;
    }
    
    //{{ TimerListener implementation
    public void timer(int event)
    {
        if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
        {
            Logger.trace(0, "Cache.java", 93, "Cache", "timer",
                	"Timer notification is received.");
        }
        
        // Holding the lock for the whole check stops add, remove or terminate from changing the
        // head between the expiry test and the re-arming of the timer.
        synchronized(this.timeoutRootDev)
        {
            RootDevice rd = null;
            try
            {
                if (!this.timeoutRootDev.isEmpty())
                {
                    rd = (RootDevice)this.timeoutRootDev.get(0);
                    long currTime = Time.getTick();
    
                    // Example: a device added at tick 10,000 with maxAge 1800 gets timeout
                    // 1,810,000; with reanounceBefore 60,000 it is readvertised once the tick
                    // passes 1,750,000.
                    if ((rd.timeout - SSDPClient.reanounceBefore) < currTime)
                    {
                        // Only one device is handled per timer event; moving it to the tail lets
                        // the next device become the head.
                        this.timeoutRootDev.remove(0);
                        RequestParser rq = (RequestParser)SSDPClient.rqPool.getObject();
                        if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
                        {
                            Logger.trace(0, "Cache.java", 102, "Cache",
                                "run", "Readvertiseing "+rd.rootDevice.getUDN()+"\r\n"+
                                "Timeout was:\t"+rd.timeout+"\r\n"+
                                "time is:\t"+currTime, null);
                        }
                        try
                        {
                            rq.setRequest(rd.rootDevice.getUDN(), Shared.netInterfaces, Shared.upnpChannels,
                                SSDPClient.PORTS, false, true, false, SSDPClient.rqPool, "");
                            Shared.tp.execute(rq, READVERTISING_NAME_PREFIX + rd.rootDevice.getUDN());
                        }
                        catch (Exception e)
                        {
                            Logger.trace(2, "Cache.java", 117, "Cache",
                                "run", "Unable to readvertise one or more devices.", e);
                            // A request that could not be handed over is cleared here rather than
                            // left holding this device's data.
                            rq.clear();
                        }                    
                        // The new expiry counts from now, not from the old timeout, and is set
                        // even when sending failed, so a failing device is retried a full max-age
                        // later.
                        rd.timeout = currTime + (SSDPClient.maxAge * 1000L);
                        this.timeoutRootDev.add(rd);
                    }
                }
            }
            catch(Throwable th)
            {
                // Any error is only logged; scheduling carries on through the finally block.
                Logger.trace(1, "Cache.java", 125, "Cache",
                    "run", "An error while readvertise one or more devices.", th);
            }
            finally
            {
                // Runs in finally so the timer is re-armed for the current head even after an
                // exception.
                updateTimer();
            }
        }
    }
    //}}
    
    /**
     * This method is called from
     * synchronized(this.timeoutRootDev)
     * section.
     */
    private void updateTimer()
    {
        if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
        {
            Logger.trace(0, "Cache.java", 134, "Cache", "updateTimer", "Timer listener will be updated.");
        }
        if (this.timeoutRootDev.isEmpty())
        {
            // With nothing queued the listener is removed, so no further timer events arrive until
            // add queues a root device.
            this.upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
        }
        else
        {
            RootDevice rd = (RootDevice)this.timeoutRootDev.get(0);
            // Example: head timeout 1,810,000, margin 60,000, tick 1,700,000 gives a delay of
            // 50,000.
            long notifyAfter = rd.timeout - SSDPClient.reanounceBefore - Time.getTick();
            // An overdue head gives zero or a negative delay; it is raised to 1 so the timer fires
            // as soon as possible.
            notifyAfter = notifyAfter <= 0 ? 1 : notifyAfter;
            this.upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
        }
    }

    public void terminate()
    {
        synchronized(this.timeoutRootDev)
        {
            // Only the readvertising queue is emptied; the lookup indexes keep their entries.
            this.timeoutRootDev.clear();
            updateTimer();
        }
    }
    
    /**
     * Add a device to the cache.
     * @param entry a reference to the new device.
     */
    public void add(ExportedDevice entry)
    {
        // Only root devices are put in the root map and scheduled for readvertising; embedded
        // devices are indexed below only.
        if (entry.isRoot())
        {        
            if (Logger.DEBUG && Logger.dbgProps[dbgIndex])
            {
                Logger.trace(0, "Cache.java", 154, "Cache", "add",
                	"Add new device with UDN: "+entry.getUDN(), null);
            }
            synchronized(this.rootDevs)
            {
                this.rootDevs.put(entry.getUDN(), entry);
            }
            
            RootDevice rd = new RootDevice();
            rd.rootDevice = entry;
            // The first readvertising is due one max-age after the device is added, less the
            // re-announce margin.
            rd.timeout = Time.getTick() + (SSDPClient.maxAge * 1000L);
            synchronized(this.timeoutRootDev)
            {
                this.timeoutRootDev.add(rd);
                // Re-arms the timer; if the list was empty before, this starts it.
                updateTimer();
            }
        }       
        // Both keys point to the same device so get accepts either UDN form. Adding the same
        // device twice replaces it here but puts a second copy in the type lists.
        this.cache.put(entry.getUDN(), entry);
        this.cache.put(entry.getEncodedUDN(), entry);
        synchronized(this.deviceTypes)
        {
            List tmp = (List)this.deviceTypes.get(entry.getDeviceType());
            if (tmp == null)
            {
                tmp = new ArrayList();
                tmp.add(entry);
                this.deviceTypes.put(entry.getDeviceType(), tmp);
            }
            else
            {
                tmp.add(entry);
            }
        }
        
        ExportedService[] servs = entry.getServices();
        if (servs != null && servs.length > 0)
        {
            for (int i = 0; i < servs.length; i++)
            {
                // The key is the encoded UDN directly followed by the encoded service ID, the same
                // string getSCPDSize builds.
                this.scpdSizes.put(entry.getEncodedUDN()+servs[i].getEncodedID(), 
                    XMLGenerator.getSCPDSize(servs[i]));
                
                synchronized(this.serviceTypes)
                {
                    List stmp = (List)this.serviceTypes.get(servs[i].getType());
                    if (stmp == null)
                    {
                        stmp = new ArrayList();
                        stmp.add(servs[i]);
                        this.serviceTypes.put(servs[i].getType(), stmp);
                    }
                    else
                    {
                        stmp.add(servs[i]);
                    }
                }
            }
        }
    }

    /**
     * Remove a device from the cache.
     * @param entry a reference to the device to remove.
     */
    public void remove(ExportedDevice entry)
    {
        if (entry.isRoot())
        {
        	synchronized(this.rootDevs)
        	{
        		this.rootDevs.remove(entry.getUDN());
        	}
        	
        	// A temporary wrapper is enough to find the queued entry, since RootDevice equality
        	// compares only the device reference.
        	RootDevice rd = new RootDevice();
        	rd.rootDevice = entry;
        	synchronized(this.timeoutRootDev)
            {
                this.timeoutRootDev.remove(rd);
                // If the removed device was the head, the timer is re-armed for the next one or
                // removed when none is left.
                updateTimer();
            }
        	rd.rootDevice = null;
        }
        
        this.cache.remove(entry.getUDN());
        this.cache.remove(entry.getEncodedUDN());
        synchronized(this.deviceTypes)
        {
            List tmp = (List)this.deviceTypes.get(entry.getDeviceType());
            if (tmp != null)
            {
                // Removes a single matching element; an emptied list is then dropped so
                // getDeviceByType returns null rather than an empty array.
                tmp.remove(entry);
                if (tmp.isEmpty())
                {
                    this.deviceTypes.remove(entry.getDeviceType());
                }
            }        
        }
        
        ExportedService[] servs = entry.getServices();        
        synchronized(this.serviceTypes)
        {
            if (servs != null)
            {
                for (int i = 0; i < servs.length; i++)
                {
                    // Each service's SCPD size entry is removed under the same key that add built
                    // for it.
                    this.scpdSizes.remove(entry.getEncodedUDN()+servs[i].getEncodedID());
                    List tmp = (List)this.serviceTypes.get(servs[i].getType());
                    if (tmp != null)
                    {
                        tmp.remove(servs[i]);
                        if (tmp.isEmpty())
                        {
                            this.serviceTypes.remove(servs[i].getType());
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Returns a reference to the device with the
     * given UDN if such exists in the cache.
     * The UDN can be in the normal or encoded form
     * and the result will be the same -
     * a reference to the 'clean' UDN.
     * @param UDN - UDN of the device to get.
     * @return the requested device or null if
     *     such doesn't exists in the cache.
     */
    public ExportedDevice get(String UDN)
    {
        // Either the plain or the encoded UDN finds the device, since add stores both keys.
        return (ExportedDevice)this.cache.get(UDN);
    }    
    
    /**
     * Provides access to the list of root devices.
     * @return array that contains all root
     * devices, published by the Export service or
     * null.
     */
    public ExportedDevice[] getRootDevices()
    {
    	synchronized(this.rootDevs)
    	{
    		// Returns null, not an empty array, when no root device is registered.
    		return this.rootDevs.isEmpty() ?
	            null : (ExportedDevice[])this.rootDevs.values().toArray(new ExportedDevice[this.rootDevs.size()]);
    	}        
    }
    
    /**
     * Get all devices with the specified type.
     * @param type
     * @return Array that contains all devices with that type
     *     or <code>null</code> if such devices doesn't exists.
     */
    public ExportedDevice[] getDeviceByType(String type)
    {
        synchronized(this.deviceTypes)
        {
            List tmp = (List)this.deviceTypes.get(type);
            ExportedDevice[] devs = null;
            if (tmp != null)
            {
                // The caller gets an array copied under the lock, so later adds and removes do not
                // change it.
                devs = (ExportedDevice[])tmp.toArray(new ExportedDevice[tmp.size()]);
            }
            return devs;
        }
    }
    
    /**
     * Get all services with the specified type.
     * @param type
     * @return Array that contains all services with that type
     *     or <code>null</code> if such services doesn't exists.
     */
    public ExportedService[] getServiceByType(String type)
    {
        synchronized(this.serviceTypes)
        {
            List tmp = (List)this.serviceTypes.get(type);
            ExportedService[] servs = null;
            if (tmp != null)
            {
                servs = (ExportedService[])tmp.toArray(new ExportedService[tmp.size()]);
            }
            return servs;
        }
    }
    
    /**
     * One shared value returned whenever no size is recorded for a device and service pair.
     */
    private Long zeroSize = new Long(0); 
    /**
     * Get size of an SCPD document.
     * @param UDN encoded UDN of the device
     * @param ID encoded ID of the service
     * @return size of the SCPD or <code>0</code> otherwise.
     */
    public Long getSCPDSize(String UDN, String ID)
    {
        // Both arguments must be the encoded forms, since the key was built from the encoded UDN
        // and encoded service ID; a plain UDN finds nothing and yields zero.
        Long size = (Long)this.scpdSizes.get(UDN.concat(ID));
        if (size != null)
        {
            return size;
        }
        return this.zeroSize;
    }
}
