/*
 * Runs the discovery side of a UPnP control point and exposes its settings as an OSGi
 * UPnPControlPoint service. startBundle builds the managers, the listener pools, the device cache
 * and the NOTIFY handler, registers the services, and then starts the SearchHandler thread that
 * multicasts M-SEARCH requests. stopBundle undoes this in reverse: it stops and joins the search
 * thread before it removes the NOTIFY handler and clears the cache. The static mx and
 * mSearchInterval values are read by SearchHandler on each search round, so changes made through
 * the control point take effect on the next round.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * The discovery class
 */

public class SSDPServer{
    /**
     * Slot in Logger.dbgProps that switches on this class's trace calls; traces run only when
     * Logger.DEBUG is also set.
     */
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.SSDPServer");    
    /**
     * Values for stopBundle's argument: SUSPEND keeps the registered services and the
     * DeviceManager for a later startBundle, while STOP drops them.
     */
    public static final boolean SSDPSERVER_STOP_MODE_SUSPEND = false;
    public static final boolean SSDPSERVER_STOP_MODE_STOP = true;

    public DatagramSocket unisocket;
    public ObjectPool rppool;
    public boolean started = false;
    public EventManager eventMgr;
    public DeviceManager deviceMgr;
    public NotifyReader nr;
    public SearchHandler  sr;
    public UPnPControlPoint upnpcpi;
    /**
     * Static guard against running stopBundle twice; startBundle sets it back to false as its last
     * step.
     */
    public static boolean stopped = false;

    /**
     * MX value in seconds sent in each M-SEARCH; SearchHandler also keeps each response listener
     * alive for 1.5 times this, so 30 gives 45 seconds.
     */
    public static int mx = 30; // use the default value
    /**
     * Minutes SearchHandler waits between search rounds; with 0 it calls wait(0), so after the
     * first round a new search starts only on forceSearch or terminate.
     */
    static int mSearchInterval = 0;

    public class UPnPControlPointImpl implements UPnPControlPoint {
        /**
         * Only root devices of the cache's own implementation are removed; embedded or foreign
         * devices are ignored.
         */
        public void forceRemoveDeviceFromCache(UPnPDevice upnpdevice) {
            if(upnpdevice instanceof UPnPDeviceImpl) {
                UPnPDeviceImpl dev = (UPnPDeviceImpl) upnpdevice;
                if(dev.isRoot()) {
                    forceRemoveDeviceFromCache(dev.getUDN());
                }
            }
        }
        
        public void forceRemoveDeviceFromCache(String udn) {
            if(null != Statics.cache) {
                UPnPDeviceImpl upnpDevice = Statics.cache.getDevice(udn);
                if(null != upnpDevice && upnpDevice.isRoot()) {
                    // Removal happens while holding the pendingOut lock, and the UDN marker stays
                    // in pendingOut until the cache has dropped the root and its embedded devices;
                    // notifyAll then wakes any thread waiting on pendingOut.
                    synchronized(Statics.pendingOut) {
                        /* Check if the device is already being removed. If the device is being removed
                        do nothing. */
                        if(Statics.pendingOut.get(udn) == null) {
                            Statics.pendingOut.put(udn, udn);
                            // start removing the device with all it embedded devices....
                            Statics.cache.removeRootDevice(udn, false, "forced removal");
                            // Notify all that the devices is removed
                            Statics.pendingOut.remove(udn);
                            Statics.pendingOut.notifyAll();
                        }
                    }
                }
            }
        }
        
        public void setMSearchTimeOut(int timeout) {
            // Zero or negative timeouts keep the previous MX.
            if(timeout > 0) {
                mx = timeout;
            }
            /* else ignore the setting */
        }
                
        public void setMSearchInterval(int interval) {
            if(interval >= 0) {
                mSearchInterval = interval;
            }
        }
        
        /**
         * The timeout is in seconds and is stored in milliseconds, so 20 becomes 20000; values
         * below 15 are ignored.
         */
        public void setXCPDDownloadTimeout(int timeout) {
            if(timeout >= 15) {
                Shared.httpGetTimeout = timeout * 1000;
            }
            /* else ignore the setting */
        }
        
        public void forceSearch() {
            // Wakes the search thread's interval wait so that a new round of three M-SEARCH
            // messages starts at once.
            sr.forceSearch();
        }                

        public Object addAcceptDeviceFilter(String filter) throws InvalidSyntaxException {
            return Statics.devFilter.addAcceptDeviceFilter(filter);
        }

        public Object addRejectDeviceFilter(String filter) throws InvalidSyntaxException {
            return Statics.devFilter.addRejectDeviceFilter(filter);
        }

        public void removeDeviceFilter(Object id) {
            Statics.devFilter.removeDeviceFilter(id);
        }
        
        
        @SuppressWarnings("unchecked")        
        public Object addServiceUrlsReplacement(Dictionary urlReplacement) {
            Object ret = null;
            // The replacement-service key is required whichever form the dictionary takes.
            if(urlReplacement.get("upnp.cp.upnpservice.url.replacement.service") == null) {
                throw new IllegalArgumentException("The dictionary must contain a key UPnPControlPoint.UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE");
            }
            
            String udn = (String) urlReplacement.get("UPnP.device.UDN");
            Filter filter = (Filter) urlReplacement.get("upnp.cp.filter");
            String scpdurl = (String) urlReplacement.get("upnp.cp.upnpservice.SCPDURL");
            String eventsub = (String) urlReplacement.get("upnp.cp.upnpservice.eventSubURL");
            String control = (String) urlReplacement.get("upnp.cp.upnpservice.controlURL");
            
            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",147,"SSDPServer.UPnPControlPointImpl","addServiceUrlsReplacement",
                                  "scpdurl="+scpdurl+" eventsub="+eventsub+" control="+control, null);
            }
            
            // A UDN takes precedence over a filter; the filter path is used only when no UDN is
            // given.
            if(udn != null) {
                String id = (String) urlReplacement.get("UPnP.service.id");
                
                if((udn == null ) || (id == null)) {
                    throw new IllegalArgumentException("The UDN or the service id is null");
                }
                
                if(scpdurl == null && eventsub == null && control == null) {
                    throw new IllegalArgumentException("At least one URL must be provided");
                }                
                
                if(scpdurl != null && scpdurl != null && !scpdurl.toLowerCase().startsWith("http://") ) {
                    throw new IllegalArgumentException("all urls must start with http://");                    
                }

                if(eventsub != null && eventsub != null && !eventsub.toLowerCase().startsWith("http://") ) {
                    throw new IllegalArgumentException("all urls must start with http://");                    
                }

                if(control != null && control != null && !control.toLowerCase().startsWith("http://") ) {
                    throw new IllegalArgumentException("all urls must start with http://");                    
                }                
                
                // The returned key joins UPnPDevice.UDN, the UDN, ":pkk:" and the service id, so
                // registering again for the same device and service id yields the same key.
                ret = (UPnPDevice.UDN + udn + ":pkk:" + id);
            }
            else if(filter != null) {
                String deviceType = (String) urlReplacement.get("UPnP.device.type");
                String serviceType = (String) urlReplacement.get("UPnP.service.type");

                // Only the presence of the Filter is checked here; device and service types must
                // both be non-empty strings.
                if(deviceType == null || deviceType.length() <= 0 ||
                  serviceType == null || serviceType.length() <= 0) {
                    throw new IllegalArgumentException("To use ldap filter to replace the service urls you MUST supply the device and the service type");                    
                }
                
                ret = (UPnPDevice.TYPE + deviceType + ":pkk:" + serviceType);
            }
            else {
                throw new IllegalArgumentException("Both UDN and Filter keys are missing. At least one must be present!");                
            }
            
            // The whole dictionary is stored under the generated key, and that key is what the
            // caller later passes to removeServiceUrlsReplacement.
            synchronized(Statics.urlReplacements) {
                Statics.urlReplacements.put(ret, urlReplacement);
            }            
            return ret;
        }
        
        public void removeServiceUrlsReplacement(Object id) {
            // A null id is ignored instead of reaching the map.
            if(id != null) {
               synchronized(Statics.urlReplacements) {
                   Statics.urlReplacements.remove(id);
               }
            }
        }        
    }
    
    private ServiceRegistration upnpcpsr;
    private ServiceRegistration devFilterSr;

    public void startBundle() throws SocketException, UnknownHostException, IOException, Exception{
        // A suspend leaves deviceMgr set, so the existing DeviceManager is reused; only a full
        // stop clears it.
        if(deviceMgr == null) {
            deviceMgr = new DeviceManager();
        }
        
        eventMgr = new EventManager();
        
        sr = new SearchHandler(Shared.netInterfaces, Shared.upnpChannels);
        
        // The pools create their members through the given creators: SearchHandler.getInstance
        // hands out DatagramSocketListener objects for the search responses.
        Statics.listenerAdders = new ObjectPool(eventMgr, 2, 4, 2);
        Statics.datagramListeners = new ObjectPool(sr, 2, 4, 2);
        
        Shared.bc.addServiceListener(eventMgr, "(objectClass=" + UPnPEventListener.class.getName() + ")");
        
        rppool = new ObjectPool(new RequestProcessor(), 4, 10, 4);
        
        // The cache must exist before the NOTIFY handler and the search thread start, because both
        // feed discovered devices into it.
        Statics.cache = new Cache(Shared.upnpExecContext);
        nr = new NotifyReader();
        
        Shared.httpServer.addHandler(nr, "NOTIFY");
        started = true;

        if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
            Logger.trace(0,"SSDPServer.java",204,"SSDPServer","startBundle", "UPnP Bundle Started", null);
        }

        // After a suspend the control point and filter services are still registered, so they are
        // not registered a second time.
        if(upnpcpi == null) {
            upnpcpi = new UPnPControlPointImpl();
            upnpcpsr = Shared.bc.registerService(UPnPControlPoint.class.getName(), upnpcpi, null);
        }
        if(devFilterSr == null) {
            // a suspend keeps it registered
            devFilterSr = Shared.bc.registerService(ManagedService.class.getName(), Statics.devFilter, Statics.devFilter.getServiceProperties());
        }
        // Starting the thread sends the first round of M-SEARCH messages right away.
        sr.start();
        if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
            Logger.trace(0,"SSDPServer.java",211,"SSDPServer","startBundle", "initial M-SEARCH has been send", null);
        }
        stopped = false;
    }
    public void stopBundle(boolean stopmode){
        if(stopped == false) {
            stopped = true;
            
            // Only a full stop unregisters the services; a suspend keeps them so clients keep
            // their references.
            if(stopmode) {
                upnpcpsr.unregister();
                upnpcpsr = null;

                devFilterSr.unregister();
                devFilterSr = null;

                upnpcpi = null;
            }

            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",226,"SSDPServer","stopBundle", "Stopping the Search thread", null);
            }
            // The search thread is terminated and joined first, so no new listeners or sockets are
            // created while the handlers and cache are torn down.
            sr.terminate();
            sr.waitFor();

            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",229,"SSDPServer","stopBundle", "Search thread stopped", null);
            }
                    
            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",230,"SSDPServer","stopBundle", "Removing the NOTIFY handler", null);
            }
            Shared.httpServer.removeHandler("NOTIFY");

            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",232,"SSDPServer","stopBundle", "Removing the EventListener", null);
            }
            Shared.bc.removeServiceListener(eventMgr);
            rppool.clear();
            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",235,"SSDPServer", "stopBundle", "Stopping Cache Thread", null);
            }
            // The cache thread is stopped before clearing, and the reference is nulled so a later
            // startBundle builds a new cache.
            Statics.cache.terminate();
            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SSDPServer.java",237,"SSDPServer", "stopBundle", "OK\r\nClearing the cache", null);
            }
            
            Statics.cache.clearCache();

            Statics.cache = null;      
            Statics.listenerAdders.clear();
            Statics.listenerAdders = null;
            
            // Clears the URLs RequestSinck has recorded as invalid, under that set's lock, so a
            // restart retries them.
            synchronized(RequestSinck.invalidUrls) {
                RequestSinck.invalidUrls.clear();
            }
            eventMgr = null;

            started = false;
            nr = null;
            
            // On a full stop the DeviceManager is dropped as well, so the next startBundle creates
            // a fresh one.
            if(stopmode) {
                deviceMgr = null;
            }
        }
    }
}
