package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.time.Time;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Map;

/**
 * Handles the requests for adding devices to and removing devices from the cache.
 *
 */
public class RequestProcessor implements Runnable, ObjectCreator {
	private final static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestProcessor");
	/************************************************************************************************
	 *                                   C o n s t a n t s                                          *
	 ***********************************************************************************************/
	/**
	 * Constant which specifies a parsing action to be performed in the XMLMill
	 * from the RequestProcessor.
	 */
	public static final int ACTION_IN = 1;

	/**
	 * Constant which specifies a removing action to be performed
	 * from the RequestProcessor.
	 */
	public static final int ACTION_OUT = 2;

	/************************************************************************************************
	 *                         I n s t a n c e    V a r i a b l e s                                 *
	 ***********************************************************************************************/
	/** Contains the request which has to be processed. */
	private Map req;

	/**Contains the InetAddress of the interface through which the action URL should be reached.*/
	private InetAddress localAddress;

	/** Specifies which action to be performed by the RequestProcessor. */
	private int action;

	/** Should contain unique identifier for UPnP Device. */
	private String uuid;

	/** Should contain the url sent as header from the SSDP packet. */
	private String url;
	
	/** The default locale used when reading the device descriptions. */
	public static String defaultLocale = Locale.getDefault().toString().toLowerCase().replace('_', '-');	

	/************************************************************************************************
	 *                                 C o n s t r u c t o r                                        *
	 ***********************************************************************************************/
	public RequestProcessor() {

	}
	/************************************************************************************************
	 *                            Methods from ObjectCreator                                        *
	 ***********************************************************************************************/
	/**
	 * Creates a new instance of the <code>RequestProcessor</code> class.
	 */
	public Object getInstance() {
		// Factory for the object pool: each call returns a new processor with no request set.
		return new RequestProcessor();
	}

	/************************************************************************************************
	 *                                 Methods from Runnable                                        *
	 ***********************************************************************************************/
	public void run() {
		
		// The fields are copied to locals and cleared before this object goes back to rppool. From
		// then on setRequest may reuse it, so only the locals are used below.
		String urlLocal = url;
		InetAddress localAddressTmp = localAddress;
		Map request = req;
		String uid = uuid;
		int actionLocal = action;
		boolean running = true;

		req = null;
		uuid = null;
		url = null;
		action = 0;
		localAddress = null;

		//free the resource for the current RequestProcessor
		if ((Statics.ssdp != null) && (Statics.ssdp.rppool != null)) {
			Statics.ssdp.rppool.releaseObject(this);
		}

		// After each request this thread takes the next one from Statics.waitingRequests, if any,
		// instead of ending.
		while (running) {
			switch (actionLocal) {
				case ACTION_IN: {	
					//measure the time of the operation					
					if(Logger.measurements) {
						long startTime = Time.getTick();
						runIn(request, uid, urlLocal, localAddressTmp);
						long elapsedTime = Time.getTick() - startTime;
						Logger.measure(getMeasurementMessage("Adding ", uid, urlLocal), elapsedTime);
					} else {
						runIn(request, uid, urlLocal, localAddressTmp);
					}
					
					// Only ACTION_IN decrements waitingRequestsCount. ACTION_OUT leaves it
					// unchanged.
					synchronized (Statics.pendingIn) { // as RequestSinck.addIt counts them
						Statics.waitingRequestsCount--;
					}
					break;
				}
				case ACTION_OUT: {	
					//measure the time of the operation					
					if(Logger.measurements) {
						long startTime = Time.getTick();
						runOut(uid);
						long elapsedTime = Time.getTick() - startTime;
						Logger.measure(getMeasurementMessage("Removing ", uid, urlLocal), elapsedTime);
					} else {
						runOut(uid);
					}
					
					break;
				}
				// An unknown action is only logged, and the loop still moves on to the next queued
				// request.
				default: {
					Logger.trace(2, "RequestProcessor.java", 95, "RequestProcessor", "run", 
								 "An invalid action is requested: " + actionLocal, null);
					break;
				}
			}

			//process the next waiting request (if any) in the same thread.
			synchronized (Statics.WAITING_REQUESTS_SYNC) {
				if ((Statics.waitingRequests == null) || Statics.waitingRequests.isEmpty()) {
					running = false;
					// This break leaves the while loop and releases WAITING_REQUESTS_SYNC.
					break;
				} else {
					RequestProcessor newRp = (RequestProcessor) Statics.waitingRequests.remove(0);
					localAddressTmp = newRp.localAddress;
					request = newRp.req;
					uid = newRp.uuid;
					urlLocal = newRp.url;
					actionLocal = newRp.action;
				}
			}
		}//while (running)
	}//run

	/************************************************************************************************
	 *                              P r o p r i e t a r y    M e t h o d s                          *
	 ***********************************************************************************************/
	/**
	 * Is used to set the request for which some action should be performed.
	 *
	 * @param request - the request that contains the headers of the received packet.
	 * @param uuid - the unique identifier of the upnp device or service related event
	 * @param url - the url which has to be set to the RequestProcessor.
	 * @param act - defines which action has to be performed.
	 * @param localAddress - the InetAddress to process the request on
	 */
	public void setRequest(Map request, String uuid, String url, int act, InetAddress localAddress) {
		this.localAddress = localAddress;
		this.req = request;
		this.action = act;
		this.uuid = uuid;
		this.url = url;
	}

	/**
	 * Is used by the local processor to perform the adding of a requested device to the cache.
	 *
	 * @param req - the request that contains the information about the new device.
	 * @param uuid - the unique identifier for the device to be added
	 * @param url - the url of the device's DCPD
	 * @param localAddress - the InetAddress of the interface on which the packet was received.
	 */
	private static void runIn(Map req, String uuid, String url, InetAddress localAddress) {
		// A description URL under this stack's own HTTP root for that interface belongs to a local
		// device. It is dropped and its pending entry is cleared.
		if (url.startsWith(Shared.httpServer.getRoot(localAddress))) {
			//this is URL for our stack				
			if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
				Logger.trace(0, "RequestProcessor.java", 125, "RequestProcessor", "runIn", 
							 "URL " + url + " received from interface " + localAddress + " will not be processed. It is own request.", null);
			}
			synchronized (Statics.pendingIn) {
				Statics.removePendingInRequest(uuid, url, localAddress);
			}
			return;			
		}
		
		// A request without this header is dropped, and its pending entry is cleared.
		String ttls = (String) req.get(Statics.hdrs[5]);
		if (ttls == null) {
			Logger.trace(3, "RequestProcessor.java", 133, "RequestProcessor", "runIn", 
						 "URL " + url + " received from interface " + localAddress + " will not be processed. TTLS is NULL.");
			synchronized (Statics.pendingIn) {
				Statics.removePendingInRequest(uuid, url, localAddress);
			}
			return;
		}


		try {
			Cache cache = Statics.cache;
			if (null != cache) {
				// With alwaysReadDCPDs set, the description is always read again. Otherwise a
				// cached device is reused unless its description URL has changed.
				UPnPDeviceImpl device = Shared.alwaysReadDCPDs ? null: cache.getDevice(uuid);
				boolean createUPnPDevice = false;
								
				if ((null == device) || (!url.equals(device.getDcpdUrl()))) {
					device = buildUPnPDevice(url, localAddress);
					createUPnPDevice = true;					
				}				
				// A null device (incomplete description) or one rejected by the filters is not
				// cached. Its URL is still cleared from the invalid list and its pending entry
				// removed.
				if ((device != null) && Statics.devFilter.isDeviceAcceptedByFilters(device.getUDN(), device.getDescriptions(null))) {
					//the device has been successfully built				
					ttls = ttls.trim();
					// Keeps the text after the first '=': "max-age=1800" gives "1800". Text with
					// no '=' is kept whole, since indexOf gives -1 and -1 + 1 = 0.
					ttls = ttls != null ? ttls.substring(ttls.indexOf('=') + 1).trim() : "";
					// 1800 is passed as the fallback. A negative result is also replaced by 1800.
					long ttl = Shared.parseLong(ttls, 1800L);
					if (ttl < 0) {
						//use the default ttl if invalid for some reason.
						ttl = 1800L;
					}
					
					if (createUPnPDevice) {
						//the device is NOT already present, so just add it.
						cache.addRootDevice(device, ttl);
					} else {											
						// If the cached device cannot be updated, a new one is built from the URL
						// and added.
						if (!cache.updateRootDevice(device, ttl)) {
							//device cannot be updated, probably it is removed, so add it again.
							device = buildUPnPDevice(url, localAddress);
							if (null != device) {
								cache.addRootDevice(device, ttl);
							}
						}						
					}
				}
			}
			
			RequestSinck.cleanInvalidURL(url, localAddress);
			
		} catch (Throwable e) {	
			//the device cannot be built, so the URL is marked as invalid for the local address.	
			synchronized(RequestSinck.invalidUrls) {
				Map urls = (Map) RequestSinck.invalidUrls.get(localAddress);
				if ((null != urls) && (null == urls.put(url, new Long(Time.getTick())))) {
					Logger.trace(4, "RequestProcessor.java", 175, "RequestProcessor", "runIn", 
							 "The DCPD at " + url + " is invalid. Processed on local address: " + localAddress, e);
				}
			}			
		}
		
		
		
		//remove the processed pending request.	
		boolean isRemoved = true;
		
		synchronized (Statics.pendingIn) {
			isRemoved = Statics.removePendingInRequest(uuid, url, localAddress);		
		}
		
		// If no pending entry was removed, the device just added or updated is taken out of the
		// cache again.
		if (!isRemoved) {
			//remove the device from the cache.
			RequestProcessor.runOut(uuid);
		}
	}//runIn(Map, String, String, InetAddress)

	/**
	 * Is used by the local processor to perform the cancelation of a requested device.
	 * It is cancelled directly.
	 *
	 * @param uuid - the unique identifier for the device to be cancelled
	 */
	private static void runOut(String uuid) {
		//remove the device as its identifier has been read.
		Cache cache = Statics.cache;
		if (cache != null) {
			cache.removeRootDevice(uuid, false, "device leaving");
		}
		// notifyAll wakes the threads waiting on pendingOut after this uuid is removed.
		synchronized (Statics.pendingOut) {
			Statics.pendingOut.remove(uuid);
			Statics.pendingOut.notifyAll();
		}
	}//runOut(String)

	/**
	 * Makes an attempt to create an UPnPDeviceImpl from the information from the
	 * description document that is located at the <code>deviceDescriptionUrl</code>
	 *
	 * @param deviceDescriptionUrl - the URL for the description document.
	 * @param localAddress - the InetAddress of the interface to read the parsable from.
	 * @return the UPnPDeviceImpl built from the received description document.
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	private static UPnPDeviceImpl buildUPnPDevice(String deviceDescriptionUrl, InetAddress localAddress) throws MalformedURLException, Exception {
		// Parse exceptions are not caught here. They reach runIn's catch, which marks the URL
		// invalid.
		DeviceProp dp = XMLMill.parseDeviceDescription(deviceDescriptionUrl, defaultLocale, localAddress);
		// A device is built only when both the UDN and the deviceType are non-empty. Otherwise
		// null is returned and nothing is cached.
		if ((dp.udn != null) && (dp.udn.length() > 0) && (dp.deviceType != null) && (dp.deviceType.length() > 0)) {
			return new UPnPDeviceImpl(dp, null);
		} else {
			Logger.trace(2, "RequestProcessor.java", 207, "RequestProcessor", "runIn", "Invalid XML from URL " + deviceDescriptionUrl, null);
			return null;
		}
	}//buildUPnPDevice

	/**
	 * Builds, for example, "Adding device: <uid> from: <url>". The " from:" part is left out when
	 * url is null.
	 */
	private static StringBuffer getMeasurementMessage(String prefix, String uid, String url) {
		StringBuffer measurementMessage = new StringBuffer(prefix);
		measurementMessage.append("device: ");
		measurementMessage.append(uid);
		if(null != url) {
			measurementMessage.append(" from: ");
			measurementMessage.append(url);
		}
		return measurementMessage;
	}
}
