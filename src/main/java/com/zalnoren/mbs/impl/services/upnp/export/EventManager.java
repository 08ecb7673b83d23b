package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkUtility;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPException;

/**
 * This class manages device/service events. The main functionality is implemented in two methods -
 * <code>subscribe()</code> and <code>generateEvent()</code>.
 * <p>
 * The <code>subscribe()</code> method verifies the URL and port of the Event subscriber.
 * <p>
 * The <code>generateEvent()</code> method builds the event message for the changed <i>state variables</i> and
 * sends it to all Subscribers of the service in separate threads. The maximum subscription
 * time could be modified through "mbs.upnp.em.max_subscription_time" property. The default value is defined by
 * <code>MAX_SUBSCRIPTION_TIME_DEF_VAL</code> constant in seconds.
 *
 * @see Subscriber
 * @see EventSender
 * @see ServiceWrapper
 */

public class EventManager implements TimerListener
{
    /** Debug information flag index.*/
    private static int debugIndex;
    static {
    	debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.EventManager");
    }

    /**
     * Bridges OSGi UPnP events for one device service into event messages for that service's HTTP
     * subscribers.
     */
    class ListenerService implements UPnPEventListener
    {
        private ExportedService service;
        private ExportedDevice device;
        private ServiceRegistration sr;
        /**
         * Starts at 1 for the subscriber that created the listener. Each further subscriber adds
         * one, and the listener is unregistered when the count drops to 0.
         */
        public int count = 1;

        public ListenerService(ExportedDevice device, ExportedService service) {
            this.device = device;
            this.service = service;
        }

        public void register() {
            // The LDAP filter limits delivery to this device UDN and service ID. The UDN is
            // escaped because \, *, ( and ) are special in filter values.
            String filter = new StringBuffer().append("(&(").append("UPnP.device.UDN").append('=').
                append(escapeSymbols(device.getUDN())).append(")(").append("UPnP.service.id").append('=').append(service.getID()).append("))").toString();
            Filter f = null;
            try {
                f = Shared.bc.createFilter(filter);
            } catch(InvalidSyntaxException ise) {
                Logger.trace(1, "EventManager.java", 630, "EventManager.ListenerService", "register",
                    new StringBuffer().append("The filter string is not correct: ").append(filter).toString(), ise);
                // The listener is left unregistered. sr stays null, so unregister only clears the
                // fields.
                return;
            }
            Dictionary props = new Hashtable(1, 1f);
            props.put("upnp.filter", f);
            sr = Shared.bc.registerService(UPnPEventListener.class.getName(), this, props);
        }

        public void unregister() {
            if(null != sr) {
                sr.unregister();
                sr = null;
            }
            device = null;
            service = null;
        }

        public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {
            // Events for other devices or services are ignored. A null or empty dictionary sends
            // nothing.
            if(deviceId.equals(device.getUDN()) && serviceId.equals(service.getID())){
                int size = 0;
                if(events != null && (size = events.size()) > 0) {
                    ServiceStateVariable[] ssvs = new ServiceStateVariable[size];
                    Enumeration keys = events.keys();
                    // Each key names a state variable of the service, and its new value is stored
                    // on the variable before the event is built.
                    for(int i = 0; i < size && keys.hasMoreElements(); i++) {
                        String name = (String)keys.nextElement();
                        ssvs[i] = service.getSSVByName(name);
                        ssvs[i].setValue(events.get(name));
                    }

                    try {
                        generateEvent(device, service, ssvs);
                    }catch (Exception e) {
                        // Errors are only logged, so the event source never sees them.
                        Logger.trace(1, "EventManager.java", 662, "EventManager.ListenerService", "notifyUPnPEvent", "Cannot generate event.", e);
                    }
                }
            }
        }
    }

    /**
     * A hash storing a relation between Subscribers and exported services.
     */
    private final Hashtable servSubs = new Hashtable(5);
    /** A hash storing a relation between Subscription SIDs and Subscribers.*/
    private final Hashtable sidSubs = new Hashtable(5);
    /** A hash storing a relation between Subscribers and services they subscribe for.*/
    private final Hashtable subServ = new Hashtable(5);
    /** All UPnPEventListeners attached to this EventManager */
    private final   Map     listeners = new HashMap(5);

    /**
     * A list which stores the subscribers; the first one is used to schedule the expiration timer.
     */
    private List subscribers = new ArrayList(5);

    /** An Object pool which contains the ServiceWrapper objects.*/
    final static ObjectPool SERVICE_WRAPPERS_POOL = new ObjectPool(new ServiceWrapper(), 4, 10, 4);
    /** An Object pool which contains the EventSender objects.*/
    final static ObjectPool EVENT_SENDERS_POOL = new ObjectPool(new EventSender(), 4, 10, 4);

    /** A default value of the maximum of subscription life time, expressed in seconds.*/
    public static final int MAX_SUBSCRIPTION_TIME_DEF_VAL = 1800;
    /** A max subscription time, it can be reset by "mbs.upnp.em.max_subscription_time" property.*/
    public static long maxSubscriptionTime = MAX_SUBSCRIPTION_TIME_DEF_VAL;

    static final int MAX_ERRORS = 4;

    /** The XML document prefix.*/
    private static final String PROPERTY_SET_PREFIX = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<ev:propertyset xmlns:ev=\"urn:schemas-upnp-org:event-1-0\">\r\n";

    /** The XML document suffix.*/
    private static final String PROPERTY_SET_SUFFIX = "</ev:propertyset>";

    private static final String PROPERTY_PREFIX = "<ev:property>\r\n";

    private static final String PROPERTY_SUFFIX = "</ev:property>\r\n";

    /** Constant used by the timer.*/
    private static final int TIMER_EVENT_TYPE = 2;

    private static final String EVENT_SENDER_NAME_PREFIX = "[UPnPDriver.Export] -  EventSender: sending Event to SID: ";

    /** First string of the Error 503.*/
    private String er503;
    
    /** First string of the Error 412.*/
    private String er412;

    private final UPnPExecutionContext upnpExecContext;

    /**
     * Resets all information related to existing device hierarchy by removing
     * information for all its subscribers.
     *
     * @param rootDevice
     *            the root device of the hierarchy
     */
    void removeDevicesSubscribers(ExportedDevice rootDevice) {
        ExportedService[] servs = rootDevice.getServices();
        if(servs != null && servs.length > 0) {
            removeServices(servs);
        }
        // Only the root and its direct embedded devices are walked.
        ExportedDevice[] devs = rootDevice.getEmbeddedDevices();
        if(devs != null && devs.length > 0) {
            for(int i = 0; i < devs.length; ++i) {
                servs = devs[i].getServices();
                if(servs != null && servs.length > 0){
                    removeServices(servs);
                }
            }
        }
    }

    /**
     * Resets all information related to specified devices services.
     *
     * @param servs
     *            array containing the services to be removed
     */
    private void removeServices(ExportedService[] servs) {
        // This pooled wrapper is used only as a lookup key. It is cleared and returned to the pool
        // at the end.
        ServiceWrapper sw = (ServiceWrapper)SERVICE_WRAPPERS_POOL.getObject();
        for(int i = 0; i < servs.length; ++i) {
            sw.setService(servs[i]);
            Subscriber sub = (Subscriber)servSubs.get(sw);
            if(sub != null){
                Subscriber next = sub.next;
                // Successors are removed before the head. Removing a node that is not the head
                // unlinks it without clearing its own next, so the walk can continue. When the
                // head is removed last it is alone, which drops the service key and releases the
                // stored wrapper.
                while(next != null){
                    unsubscribe(null, next.sid);
                    next = next.next;
                }
                unsubscribe(null, sub.sid);
            }
        }
        sw.setService(null);
        SERVICE_WRAPPERS_POOL.releaseObject(sw);
    }

    /**
     * Subscribes a new event subscriber to receive some state variable notifications.
     * This method creates and sends a response to the subscription request and notifies the
     * subscriber sending it the initial generated event.
     *
     * @param session
     *            the HTTP session request
     * @param eventSinck
     *            the callback URL address of the new subscriber
     * @param device
     *            the device owning the service
     * @param service
     *            the service to subscribe for
     */
    protected void subscribe(HttpSession session,
                           String eventSinck,
                           ExportedDevice device,
                           ExportedService service)
    {
        try {
            doSubscription(session, eventSinck, device, service);
        }catch (UPnPException upnpe) {
            if(upnpe.getUPnPErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE){
                sendErr(session, er503);
            } else if(upnpe.getUPnPErrorCode() == HttpURLConnection.HTTP_PRECON_FAILED){
                sendErr(session, er412);
            } else {
                Logger.trace(1, "EventManager.java", 167, "EventManager", "subscribe", "An unexpected UPnP exception while subscribing!", upnpe);
            }
        } catch (Throwable t) {
            Logger.trace(1, "EventManager.java", 171, "EventManager", "subscribe", "An unexpected exception while subscribing!", t);
        }
    }

    /**
     * Sends an error response to the subscriber.
     *
     * @param session
     *            the session to send error to
     * @param header
     *            the error header
     */
    private void sendErr(HttpSession session, String header) {
        OutputStream os = null;
        try{
            os = session.getOutputStream();
            // The error headers end with "DATE: ", so the date completes that field. The empty
            // line ends the response, which has no body.
            os.write(new StringBuffer().append(header).append(DateFormat.format(System.currentTimeMillis())).append("\r\n").append("\r\n").toString().getBytes());
        } catch (IOException ioe) {
            if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "EventManager.java", 182, "EventManager", "sendErr", "Unable to send error response.", ioe);
            }
        }
    }

    private void doSubscription(HttpSession session,
                           String eventSinck,
                           ExportedDevice device,
                           ExportedService service)
    throws UPnPException
    {
        String sid = SSDPClient.genSID(device, service);
        int autoStop = 0;
        // Regenerates the SID while it collides with an existing subscription. After 1000 retries
        // the request fails with 503, which subscribe answers with er503.
        while(sidSubs.get(sid) != null && autoStop < 1001){
            sid = SSDPClient.genSID(device, service);
            ++autoStop;
            if(autoStop == 1000){
                throw new UPnPException(HttpURLConnection.HTTP_UNAVAILABLE, "No suitable SID can be genetated!");
            }
        }

        ServiceWrapper sw = (ServiceWrapper)SERVICE_WRAPPERS_POOL.getObject();
        sw.setService(service);
        Subscriber subs = (Subscriber)servSubs.get(sw);
        // With no subscriber yet, the wrapper taken above becomes the key in servSubs and subServ.
        // It stays out of the pool until the last subscriber of the service leaves.
        if(subs == null){
            subs = new Subscriber();
            subs.callBack = eventSinck;
            subs.sid = sid;
            subs.service = service;
            subs.iface = session.getLocalInetAddress();

            // Runs before the subscriber is stored anywhere, so a rejected callback URL (412)
            // leaves no state behind.
            setHostPort(eventSinck, subs);

            synchronized (timeOutSync) {
                subs.timeOut = Time.getTick() + maxSubscriptionTime * 1000;
                // Appending with timeOut set to now plus maxSubscriptionTime keeps the list sorted
                // by expiry, which the timer relies on. With the default 1800 s, 1800 * 1000 =
                // 1,800,000 tick units are added.
                subscribers.add(subs);
                updateTimer();
            }

            synchronized (listeners) {
                // add UPnP event listeners
                ListenerService lserv = (ListenerService)listeners.get(new StringBuffer().append(device.getUDN()).
                    append(":::").append(service.getID()).toString());
                addSubscriber(subs, sw);
                if(lserv != null) {
                    lserv.count++;
                } else {
                    lserv = new ListenerService(device, service);
                    listeners.put(new StringBuffer().append(device.getUDN()).append(":::").append(service.getID()).toString(), lserv);
                    lserv.register();
                }
            }

            try {
                sendOK(session, new StringBuffer().append("uuid:").append(sid).toString());
                try {
                    // The initial event starts only after the SID response has been written and
                    // its stream closed, and this pause separates the two.
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // ignored
                }

            } catch (IOException ioe) {
                if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                    Logger.trace(0, "EventManager.java", 229, "EventManager", "doSubscription", "HTTP OK response cannot be sent.", ioe);
                }
                // The subscriber is already registered under sid, so unsubscribing by sid undoes
                // the timer entry, the table entries and the listener count.
                unsubscribe(null, sid);
                return;
            }
            Logger.trace(3, "EventManager.java", 233, "EventManager", "doSubscription", new StringBuffer().append("Event subscriber accepted from ").
                append(session.getRemoteInetAddress().getHostAddress()).append("\r\n").
                append("for service with ID: ").append(service.getID()).append("\r\n").
                append("from device ").append(device.getUDN()).append("\r\n").
                append("SID = ").append(sid).toString());

            service.queryVars();
            try {
                // false sends the initial event, holding every evented variable, to this
                // subscriber only.
                generateEvent(service.getServiceStateVariables(), subs, false);
            } catch(UPnPException upnpe) {
                Logger.trace(1, "EventManager.java", 239, "EventManager", "doSubscription", "Unexpected UPnP exception.", upnpe);
                subs = null;
                return;
            }
        } else {
            Subscriber sub = new Subscriber();
            sub.callBack = eventSinck;
            sub.sid = sid;
            sub.service = service;
            sub.iface = session.getLocalInetAddress();

            setHostPort(eventSinck, sub);

            // The new subscriber is linked right after the existing head, so the head stored in
            // servSubs does not change.
            addSubscriber(sub,sw);
            synchronized (listeners) {
                ListenerService lserv = (ListenerService)listeners.get(new StringBuffer().append(device.getUDN()).append(":::").append(service.getID()).toString());
                // count rises only if a listener is already registered for this service.
                if(lserv != null) {
                    lserv.count++;
                }
            }

            synchronized (timeOutSync) {
                sub.timeOut = Time.getTick() + maxSubscriptionTime * 1000;
                subscribers.add(sub);
                updateTimer();
            }

            try {
                sendOK(session, new StringBuffer().append("uuid:").append(sid).toString());
                try {
                    Thread.sleep(200);
                } catch(Exception _e) {
                }
            } catch (IOException ioe) {
                if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                    Logger.trace(0, "EventManager.java", 263, "EventManager", "subscribe_", "Subscription HTTP OK response cannot be sent.", ioe);
                }
                unsubscribe(null, sid);
                return;
            }
            Logger.trace(3, "EventManager.java", 267, "EventManager", "subscribe_", new StringBuffer().append("Event subscriber accepted form ").
                append(session.getRemoteInetAddress().getHostAddress()).append("\r\n").
                append("for service with ID: ").append(service.getID()).append("\r\n").
                append("from device ").append(device.getUDN()).toString());

            service.queryVars();
            try {
                generateEvent(service.getServiceStateVariables(), sub, false);
            }catch (UPnPException upnpe) {
                Logger.trace(1, "EventManager.java", 272, "EventManager", "subscribe_", "An error while generating event.", upnpe);
            }
        }
    }

    /**
     * Adds a subscriber to the subscribers hierarchy.
     *
     * @param newSubscriber
     *            the subscriber to be inserted
     * @param serviceWrapper
     *            the service the subscriber is subscribed to
     */
    private void addSubscriber(Subscriber newSubscriber, ServiceWrapper serviceWrapper){
        Subscriber currentSub;
        synchronized(servSubs) {
            currentSub = (Subscriber)servSubs.get(serviceWrapper);
            if (currentSub == null) {
                servSubs.put(serviceWrapper, newSubscriber);
                subServ.put(newSubscriber, serviceWrapper);
                sidSubs.put(newSubscriber.sid, newSubscriber);
                return;
            }
        }

        synchronized(currentSub) {
            // Inserts after the head rather than at it, so servSubs needs no update. The head node
            // is the lock for changing its list.
            newSubscriber.next = currentSub.next;
            currentSub.next = newSubscriber;
            subServ.put(newSubscriber, serviceWrapper);
            sidSubs.put(newSubscriber.sid, newSubscriber);
        }
    }

    /**
     * Utility method wrapping the IO operations while sending OK response message.
     * In case of IOException this method prints out a suitable message.
     *
     * @param session
     *            the HTTP data exchange session
     * @param sid
     *            the subscription ID
     */
    private void sendSilentOK(HttpSession session, String sid) {
        if(null == session) {
            return;
        }
        try {
            sendOK(session, sid);
        } catch (IOException ioe) {
            Logger.trace(2, "EventManager.java", 304, "EventManager", "sendSilentOK", "HTTP OK response cannot be sent.", ioe);
        }
    }

     /**
      * Utility method wrapping the IO operations while sending OK response message. Propagates the IOException
      * to the caller method.
      *
      * @param session
      *            the HTTP data exchange session
      * @param sid
      *            the subscription ID
      */
     private void sendOK(HttpSession session, String sid) throws IOException {
        // With a SID this is the response to a subscription or renewal, carrying SID and TIMEOUT
        // headers, e.g. "TIMEOUT: Second-1800". Without one it is the bare OK for an unsubscribe.
        // In both cases the stream is closed after the empty line that ends the headers.
        if(sid != null){
            OutputStream os = session.getOutputStream();
            String dateTmp = DateFormat.format(System.currentTimeMillis());
            os.write(HttpServer.httpOKBytes);
            os.write(new StringBuffer().append(dateTmp).append("\r\n").toString().getBytes());
            os.write(new StringBuffer().append("SID: ").append(sid).append("\r\n").toString().getBytes());
            os.write(new StringBuffer().append("TIMEOUT: Second-").append(maxSubscriptionTime).append("\r\n").
                append("\r\n").toString().getBytes());

            os.close();
        } else {
            OutputStream os = session.getOutputStream();
            os.write(HttpServer.httpOKBytes);
            os.write(new StringBuffer().append(DateFormat.format(System.currentTimeMillis())).append("\r\n").
                append("\r\n").toString().getBytes());
            os.close();
        }
    }

    /**
     * Extracts the IP and port parameters from the specified callBack param.
     *
     * @param url
     *            the url to be analysed
     * @param sub
     *            the subscriber whose host and port is to be set
     * @throws UPnPException
     *             if a MalformedURLException is thrown or if the protocol of the specified url is different than HTTP
     */
    private void setHostPort(String url, Subscriber sub) throws UPnPException{
        URL tmp = null;
        try {
            tmp = new URL(url);
        } catch(MalformedURLException mfe) {
            throw new UPnPException(HttpURLConnection.HTTP_PRECON_FAILED, new StringBuffer().append("Unknown url protocol: ").append(url).toString());
        }

        // Only http callbacks are accepted. Any other protocol, or a URL that cannot be parsed,
        // raises 412.
        if (!tmp.getProtocol().equalsIgnoreCase("http")){
            throw new UPnPException(HttpURLConnection.HTTP_PRECON_FAILED, "The protocol is not HTTP.");
        }
        sub.host = Shared.nip.isIPv6Address(sub.iface) ? NetworkUtility.removeAddressScopeId(tmp.getHost()) : tmp.getHost();
        // java.net.URL returns -1 when the URL names no port.
        sub.port = tmp.getPort();
        sub.hostPort = new StringBuffer().append(sub.host).append(':').append(sub.port).toString();
        // callBack is overwritten with the path and query only.
        sub.callBack = tmp.getFile();
    }

    /**
     * Called when an event subscriber need to resubscribe. It handles the subscriber request and updates the specified
     * subscriber timeOut attribute.
     *
     * @param session
     *            the HTTP data exchange session
     * @param sid
     *            the subscription ID
     * @throws UPnPException
     *             if an error response needs to be send
     */
    protected void resubscribe(HttpSession session, String sid) throws UPnPException {
        synchronized (timeOutSync) {
            // Stored SIDs carry no "uuid:" prefix, since the prefix is added only in the SUBSCRIBE
            // response. It is stripped before lookup, and the reply echoes the SID as received.
            String subscriptionUUID = sid.startsWith("uuid:") ? sid.substring("uuid:".length()) : sid;

            Subscriber sub = (Subscriber)sidSubs.get(subscriptionUUID);
            if (sub == null) {
                sendErr(session, er412);
            } else {
                // Removing and re-appending moves a renewed subscriber to the tail, which keeps
                // the list ordered by expiry. A SID still in sidSubs but absent from the list is
                // answered with 412.
                if(!subscribers.remove(sub)){
                    sendErr(session, er412);
                    return;
                }
                sub.timeOut = Time.getTick() + maxSubscriptionTime * 1000;
                subscribers.add(sub);
                updateTimer();
                Logger.trace(3, "EventManager.java", 360, "EventManager", "resubscribe", new StringBuffer().
                    append("Subscribtion with sid: ").append(subscriptionUUID).append(" has been renewed").append("\r\n").
                    append("for service with ID: ").append(sub.service.getID()).append("\r\n").
                    append("from device ").append(sub.service.getParentDevice().getUDN()).append("\r\n").
                    append("Reason: request form ").append(session.getRemoteInetAddress().getHostAddress()).toString());
                sendSilentOK(session, sid);
            }
        }
    }

    /**
     * Unsubscribe the subscriber with specified SID attribute. This method can be requested due to two possible
     * reasons - FORCED or due to explicitly request from the subscriber side. Note that the last subscriber reason must
     * send a session != null.
     *
     * @param session
     *            the HTTP data exchange session
     * @param sid
     *            the subscription ID
     */
    protected void unsubscribe(HttpSession session,
                            String sid) {
        // Expects the SID as stored, without the "uuid:" prefix. A null session marks an internal,
        // forced removal, and no response is written then.
        if(sid == null){
        	if(session != null) {
        		sendErr(session, er412);
        	}
            return;
        }
        Subscriber sub = (Subscriber)sidSubs.remove(sid);
        if(sub == null){
        	if(session != null) {
        		sendErr(session, er412);
        	}
        } else {
            unsubscribe(session, sub);
        }
    }

    /**
     * Internal method called from unsubscribe and expiration timer.
     */
    private void unsubscribe(HttpSession session, Subscriber sub) {
        synchronized (timeOutSync) {
            // Membership in the list guards against removing the same subscriber twice, for
            // example by the timer and by a request. Only the first caller goes on.
            if(!subscribers.remove(sub)){
                return;
            }
            updateTimer();
        }

        String address = "FORCED";
        if(session != null) {
            address = new StringBuffer().append(address).append(" request by ").append(session.getRemoteInetAddress().getHostAddress()).toString();
        }
        Logger.trace(3, "EventManager.java", 396, "EventManager", "unsubscribe", new StringBuffer().
            append("Unsubscribed").append("\r\n").
            append("SID: ").append(sub.sid).append("\r\n").
            append("Reason: ").append(address).append("\r\n").
            append("Service ID: ").append(sub.service.getID()).append("\r\n").
            append("Device UDN: ").append(sub.service.getParentDevice().getUDN()).toString());

        ServiceWrapper sw = (ServiceWrapper)subServ.get(sub);
        Subscriber subs = null;
        if(sw != null) {
            subs = (Subscriber)servSubs.get(sw);
        }

        if(subs == null){
        	if(session != null) {
        		sendErr(session, er412);
        	}
            return;
        }

        synchronized (listeners) {
            // remove UPnP event listeners
            String key = new StringBuffer().append(sub.service.getParentDevice().getUDN()).
                append(":::").append(sub.service.getID()).toString();
            ListenerService lserv = (ListenerService)listeners.get(key);
            if(lserv != null) {
                lserv.count--;
                if(lserv.count <= 0) {
                    lserv.unregister();
                    listeners.remove(key);
                }
            }
        }

        subServ.remove(sub);
        sidSubs.remove(sub.sid);

        // The head is the value stored in servSubs. Removing it promotes its successor to head.
        // When it was alone, the key is dropped and the wrapper returns to the pool.
        synchronized (subs) {
            if(sub == subs){
                servSubs.put(sw, sub);
                if(sub.next == null){
                    servSubs.remove(sw);
                    sw.setService(null);
                    SERVICE_WRAPPERS_POOL.releaseObject(sw);
                } else {
                    servSubs.put(sw, sub.next);
                }
                sendSilentOK(session, null);
                return;
            }
            Subscriber cur = subs;
            Subscriber prev = null;

            while(sub != cur && cur != null){
                prev = cur;
                cur = cur.next;
            }
            if(cur == null){
                if(session != null) {
                    sendErr(session, er412);
                }
                return;
            }
            // prev is never null here, because the head case returned above.
            prev.next = cur.next;
            sendSilentOK(session, null);
        }
    }

    /** A sync object.*/
    private final Object timeOutSync = new Object();

    /**
     * Timer notification. Removes the first subscriber in the list if its subscription has expired and
     * reschedules the timer.
     */
    public void timer(int event) {
        if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "EventManager.java", 456, "EventManager", "timer", "Timer notification received.");
        }

        synchronized (timeOutSync) {
            Subscriber sub = null;
            try {
                if (subscribers.size() > 0) {

                    sub = (Subscriber)subscribers.get(0);
                    // Only the head is checked. Every subscriber is appended with the same
                    // lifetime added to the current tick, so the list stays ordered by timeOut and
                    // the head always expires first.
                    if (sub.timeOut < Time.getTick()) {
                        if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                            Logger.trace(0, "EventManager.java", 463, "EventManager", "run", new StringBuffer().
                                append("Unsubscribed").append("\r\n").append("\r\n").
                                append("SID ").append(sub.sid).append("\r\n").
                                append("Reason: TIMEOUT").append("\r\n").append("\r\n").
                                append("Service ID: ").append(sub.service.getID()).append("\r\n").
                                append("Device UDN: ").append(sub.service.getParentDevice().getUDN()).toString(), null);
                        }

                        // Taking timeOutSync again is allowed because Java monitors are reentrant.
                        // This call removes the head and reschedules, and the finally block
                        // reschedules again for the new head.
                        unsubscribe(null, sub);
                    }
                    sub = null; // For easy garbage collection
                }
            } catch (Throwable th) {
                Logger.trace(1, "EventManager.java", 469, "EventManager", "run", "An error while unsubscribe!", th);
                // Dropping the head on failure keeps one broken subscriber from failing again at
                // every timer tick.
                subscribers.remove(sub);
            } finally {
                updateTimer();
            }
        }
    }

    /**
     * Must run while timeOutSync is held, as all callers do, because it reads the head of
     * subscribers. An empty list removes the timer listener entirely.
     */
    private void updateTimer() {
        if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "EventManager.java", 479, "EventManager", "updateTimer", "Timer listener will be updated.");
        }
        if (subscribers.isEmpty()) {
            upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
            return;
        }

        Subscriber subscriber = (Subscriber) subscribers.get(0);
        long notifyAfter = subscriber.timeOut - Time.getTick();
        // An overdue head gives a zero or negative delay, which is raised to 1 so the timer fires
        // at once. Example: timeOut 5000 and tick 5200 give -200, which is scheduled as 1.
        notifyAfter = notifyAfter <= 0 ? 1 : notifyAfter;

        upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
    }

    /**
     * Releases all the pool objects and clears the tables. Releases the class variable to be subject of gc.
     */
    public void terminate() {
        synchronized (timeOutSync) {
            // Clearing the list first makes updateTimer remove the timer listener.
            subscribers.clear();
            updateTimer();
        }
        synchronized (listeners) {
            for (Iterator it = listeners.values().iterator(); it.hasNext(); ) {
                ((ListenerService)it.next()).unregister();
            }
            listeners.clear();
        }
        SERVICE_WRAPPERS_POOL.clear();
        EVENT_SENDERS_POOL.clear();
        sidSubs.clear();
        subServ.clear();
        servSubs.clear();
        EventSender.evMan = null;
    }

    protected EventManager(UPnPExecutionContext upnpExecContext) {
        this.upnpExecContext = upnpExecContext;
        // Both error headers end with "DATE: " so that sendErr can append the date.
        er503 = new StringBuffer().append("HTTP/1.1 503 Service Unavailable").append("\r\n").
            append("Retry-After: 120").append("\r\n").append(HttpServer.serverString).append("\r\n").
            append("DATE: ").toString();

        er412 = new StringBuffer().append("HTTP/1.1 412 Precondition Failed").append("\r\n").
            append(HttpServer.serverString).append("\r\n").
            append("DATE: ").toString();

        // maxSubscriptionTime is static, so this property value applies to every instance. The
        // current value is the fallback.
        maxSubscriptionTime = Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.em.max_subscription_time", null), maxSubscriptionTime);
        // EventSender reaches this manager through a static field, which terminate clears.
        EventSender.evMan = this;
    }

    /**
     * Generates an event for the specified state variables of the service and sends it to all subscribers
     * of the service.
     *
     * @param device
     *            the device whose service is involved
     * @param service
     *            the service to get a notification for a state variables change
     * @param vars
     *            array containing the changed state variables
     * @throws UPnPException
     *             if the service does not belong to the device or a variable does not belong to the service
     * @see ServiceStateVariable
     * @see EventManager#generateEvent(ServiceStateVariable[], Subscriber)
     */
    public void generateEvent(ExportedDevice device,
                              ExportedService service,
                              ServiceStateVariable[] vars) throws UPnPException
    {
        ServiceWrapper sw = (ServiceWrapper)SERVICE_WRAPPERS_POOL.getObject();
        sw.setService(service);
        Subscriber subs = (Subscriber)servSubs.get(sw);

        // With no subscribers, nothing is checked or sent.
        if(subs != null){
            ExportedService theServ = null;
            ExportedService[] servs = device.getServices();
            for(int i = 0; i < servs.length; ++i){
                // The service must be one of the device's own services by identity. An equal but
                // distinct object does not match.
                if(servs[i] == service){
                    theServ = service;
                }
            }

            if(theServ == null){
                throw new UPnPException(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "The service is not embedded for the device!");
            }

            List realVars = new ArrayList();
            ServiceStateVariable[] sVars = service.getServiceStateVariables();

            // Each changed variable must be the very object held by the service. Example: passing
            // two variables, one of which belongs elsewhere, gives realVars size 1, and 501 is
            // thrown.
            for (int i = 0; i < vars.length; ++i ) {
                for (int j = 0; j < sVars.length; ++j ) {
                    if(vars[i] == sVars[j]) {
                        realVars.add(sVars[j]);
                    }
                }
            }
            if(vars.length != realVars.size()){
                throw new UPnPException(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "One or more SSV are not owned by the service!");
            }

            generateEvent(vars, subs, true);
        }
        sw.setService(null);
        SERVICE_WRAPPERS_POOL.releaseObject(sw);
    }

    /**
     * The principal <code>generateEvent()</code> method.
     *
     * @param vars
     *            the changed state variables
     * @param subs
     *            a linked list of Subscribers to be notified
     * @param all
     *            false to notify only the first Subscriber of the list (initial event)
     */
    private void generateEvent(ServiceStateVariable[] vars,
                               Subscriber subs, boolean all) throws UPnPException {
        StringBuffer xml = new StringBuffer();
        xml.append(PROPERTY_SET_PREFIX);

        for(int i = 0; i < vars.length; ++i){
            // Variables that do not send events are left out. A null value falls back to the
            // default, and if that is null too, an empty element is written, e.g.
            // "<ev:property>\r\n<Status></Status>\r\n</ev:property>\r\n".
            if(vars[i].isSendEvents()){
                xml.append(PROPERTY_PREFIX);
                xml.append('<').append(vars[i].getName()).append('>');

                Object value = vars[i].getValue();

                if(value == null) {
                    value = vars[i].getDefaultValue();
                }

                if(value != null) {
                    xml.append(XMLGenerator.valueToString(vars[i], value));
                }

                xml.append('<').append('/').append(vars[i].getName()).append('>');
                xml.append("\r\n");

                xml.append(PROPERTY_SUFFIX);
            }
        }

        xml.append(PROPERTY_SET_SUFFIX);

        // Encoded once, so every sender of this event shares the same bytes.
        byte[] bXml = UTF8Converter.encode(xml.toString());
        EventSender es = (EventSender)EVENT_SENDERS_POOL.getObject();

        // Each subscriber gets its own pooled EventSender, run on the shared thread pool under a
        // name made of the prefix and the SID. The subscriber lock is held while the sender is
        // bound and started.
        subs.lock();
        es.setSubs(subs, bXml);
        Shared.tp.execute(es, new StringBuffer().append(EVENT_SENDER_NAME_PREFIX).append(subs.sid).toString());
        subs.unlock();
        // With all false, only the subscriber passed in is notified.
        while(all && subs.next != null) {
            subs = subs.next;
            subs.lock();
            es = (EventSender)EVENT_SENDERS_POOL.getObject();
            es.setSubs(subs, bXml);
            Shared.tp.execute(es, new StringBuffer().append(EVENT_SENDER_NAME_PREFIX).append(subs.sid).toString());
            subs.unlock();
        }
    }

    /** Escapes all \, *, (, ) chars in the specified String.
    * @param origin the String to escape
    * @return the escaped String
    */

    public static String escapeSymbols(String origin) {
        // null is treated as empty and yields "". Example: "a(b)*" becomes "a\(b\)\*".
        int length = origin == null ? 0 : origin.length();
        StringBuffer buffer = new StringBuffer(length + 10);
        for (int i = 0; i < length; i++) {
            char ch = origin.charAt(i);
            if (ch == '\\' || ch == '*' || ch == '(' || ch == ')')
                buffer.append('\\');
            buffer.append(ch);
        }
        return buffer.toString();
    }
}
