/*
 * Models one remote UPnP service as seen by the control point, built from parsed service
 * properties into state-variable objects keyed by name and an array plus name table of actions.
 * Registering the first listener creates and subscribes a SubMan under the lock object. sstUpdate
 * then stores incoming values and hands each listener the changes through pooled EventSender
 * runnables on a shared thread pool. activeEventSendersCount, guarded by the listeners monitor,
 * tracks deliveries in flight so destroy can wait for them with a timeout. After destroy, the
 * variable and action getters throw IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.cp.SubMan;
import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class UPnPServiceImpl implements UPnPService {

	/**
	 * Index of this class's debug switch; every trace below runs only when Logger.DEBUG and the
	 * switch at this index are both set.
	 */
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.UPnPServiceImpl");
    /**
     * Shared zero-length array for services without actions; getActions turns it into null.
     */
    private static final ActionImpl[] EMPTY_ACTION_ARRAY = new ActionImpl[0];
    
    /**
     * Shared placeholder for services without variables or actions; this class only reads it,
     * because every instance may point at the same table.
     */
    private static final Hashtable EMPTY_TABLE = new Hashtable(1,1);
    
    /**
     * The hash value of the current instance. -1 means that the hash value is not yet calculated
     */
    private int hash=-1;
    /**
     * Actions in parsed order; null after destroy, which getActions reports through
     * notifyReleasedState.
     */
    private ActionImpl[] actions;
    /**
     * Is used to search an action by its name. The key is the action name, 
     * the value is the ActionImpl instance.
     */
    private Hashtable actionsHt;
    /**
     * State variable name mapped to its SSV; EMPTY_TABLE when the service has none, null after
     * destroy.
     */
    private Hashtable vars;
    private String udn;
    private String id;
    private String cUrl;
    private String evUrl;
    private String serviceType;
    private String scpdUrl;
	private String version="";
	

    /*
     * registered listeners
     * ListenerWrapper -> ListenerWrapper
     */
    private Hashtable listeners = new Hashtable(3);
    /**
     * Number of event senders that are still running.
     */
    private int activeEventSendersCount;
    /**
     * Created on the first listener, rebuilt by updateSubMan, and taken away when the last
     * listener leaves or on destroy; the reference is swapped only while holding lock.
     */
    private SubMan subManager = null;
    
    /**
     * guards access to the subManager variable
     */
    private Object lock = new Object();
    
    private UPnPDeviceImpl parentDevice     = null;
	private static final String SENDING_EVENT_NAME_PREFIX = "[UPnPDriver.ControlPoint] - Sending Event to "; 
    
    /**
     * The tables are nulled before unsubscribing, so getters running concurrently throw instead of
     * returning stale data. waitEventSenders calls listeners.wait, so it has to stay inside the
     * synchronized block on listeners.
     */
    public void destroy() {
    	actionsHt = null;
        vars = null;
        if (actions != null) {
            for (int i = 0; i < actions.length; ++i) {
            	if (actions[i] != null){
		            actions[i].destroy();
		            actions[i] = null;
            	}
            }
        }
        actions = null;
        
        cleanSubscribtionManager();
        
        cUrl = null;
        evUrl = null;
        scpdUrl = null;
        parentDevice = null;
        synchronized(listeners) {
            listeners.clear();
	        waitEventSenders();
        }
    }
    
    public UPnPServiceImpl(ServiceProp sp, UPnPDeviceImpl parent){
        cUrl = sp.cURL;
        evUrl = sp.evURL;
        id = sp.id;
        parentDevice = parent;
        scpdUrl = sp.scpdURL;
        serviceType = sp.serviceType;
        udn = sp.udn;
        version=sp.version;

        if (sp.sst != null) {
            int sstSize = sp.sst.size();
	        if (sstSize > 0) {
	            vars = new Hashtable(sstSize,1.0F);
	        	for (int i=0; i<sstSize; i++) {
	            	SSVProp tmp = (SSVProp)sp.sst.get(i);
	            	vars.put(tmp.name,new SSV(tmp, this));
	            }
	        }
        }
        // A null or empty variable list leaves vars at EMPTY_TABLE, so getStateVariables returns
        // null instead of throwing.
        if(null == vars) {
        	vars = EMPTY_TABLE;
        }

        ActionImpl[] tmp = EMPTY_ACTION_ARRAY;
        // With two actions of the same name, both stay in the array but the name table keeps only
        // the later one.
        if(sp.actions != null && sp.actions.length>0){
            tmp = new ActionImpl[sp.actions.length];
            actionsHt = new Hashtable(sp.actions.length, 1.0F);
            for(int i=0; i<sp.actions.length; i++){
                tmp[i] = new ActionImpl(sp.actions[i], this);
                actionsHt.put(tmp[i].getName(), tmp[i]);
            }
        }
        if(null == actionsHt) {
        	actionsHt = EMPTY_TABLE;
        }
        actions = tmp;
    }

    /**
     * Copies identity and URLs from a newly parsed instance while keeping this instance's
     * variables, actions and listeners. It re-subscribes only if a subscription already existed;
     * if that fails, the manager reference is dropped.
     */
    public void assign(UPnPServiceImpl new_){
        cUrl = new_.getControlUrl();
        evUrl = new_.getEventUrl();
        id = new_.id;
        scpdUrl= new_.getScpdUrl();
        serviceType = new_.getType();
        udn = new_.getUDN();
        version = new_.getVersion();
        //update submanager
        try {
            updateSubMan();
        } catch (Exception e) {
            subManager = null;
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "UPnPServiceImpl.java", 152, "UPnPServiceImpl", "assign", "Unable to subscribe due to invalid subscribtion URL", e);
            }
        }
        /*
         *  XXX we can check what has changed in new_ device and notify the current
         * listeners to guarantee some better transparency
         */
    }

    /**
     * Pooled runnable that delivers one event to one listener; setEvent must be called before each
     * run.
     */
    public static class EventSender implements Runnable {
        private Dictionary event;
        private UPnPServiceImpl source;
        private UPnPEventListener listener;

        public void setEvent(Dictionary event, UPnPEventListener listener, UPnPServiceImpl source){
            this.listener = listener;
            this.event = event;
            this.source = source;
        }

        /**
         * Fields are copied into locals and nulled before the object goes back to the pool. This
         * lets the pool hand it out again at once without the next setEvent overwriting this
         * delivery. The finally block decrements the in-flight count even when the listener
         * throws.
         */
        public void run() {
            Dictionary ev = event;
            UPnPServiceImpl eventSource = source;
            event = null;
            source = null;
            UPnPEventListener ls = listener;
            listener = null;
            
	        try {
	            Statics.evSenders.releaseObject(this);
	            ls.notifyUPnPEvent(eventSource.getUDN(),eventSource.getId(), ev);
	        } finally {
	            eventSource.removeEventSender();
	        }
        }//run
    }//EventSender
    //update the sub man with the new URLs, if there is a subscription
    public void updateSubMan() throws Exception {
        if (subManager != null) {
            cleanSubscribtionManager();
            initSubscriptionManager();
        }
    }

    /**
     * Keys of vals are SSV instances, not names, and the values are their new values; every
     * variable is updated before any listener is notified.
     */
    public void sstUpdate(Hashtable vals) {
    	
        // A null or empty update stores nothing and sends no events.
        if(null == vals || vals.size() <= 0) {
            return;
        }
        for (Enumeration en = vals.keys(); en.hasMoreElements();) {
        	SSV ssv = (SSV) en.nextElement();
        	ssv.setValue(vals.get(ssv));
		}
        synchronized (listeners) {
            // One name-to-value table is built and the same instance is passed to every listener;
            // the inner loop only writes the same entries again.
            Hashtable events=new Hashtable(vals.size());
            for (Enumeration en = listeners.keys();en.hasMoreElements();) {
                for(Enumeration en1 = vals.keys(); en1.hasMoreElements();){
                    SSV ssv = (SSV) en1.nextElement();
                    events.put(ssv.getName(), ssv.getValue());
                }
                EventSender tmp = (EventSender)Statics.evSenders.getObject();
                UPnPEventListener listener = ((ListenerWrapper)en.nextElement()).listener;
                tmp.setEvent(events, listener, this);
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "UPnPServiceImpl.java", 230, "UPnPServiceImpl", "sstUpdate", "Sending Event to " + listener + "\r\n" + events, null);
                }
                // The count is raised under the listeners monitor before execute, so a waiter in
                // destroy sees it before the sender can decrement it.
                activeEventSendersCount++;
	            Shared.tp.execute(tmp, SENDING_EVENT_NAME_PREFIX + listener);
	            
            }
        }//end event sync
    }

    /**
     * The wrapper is both key and value in listeners, and its sources vector holds the services it
     * listens to. Adding it again moves this service to the end of sources. If sources already
     * holds this service but the table does not, nothing is registered.
     */
    public void addEventListener(ListenerWrapper listener) {
        synchronized (listeners) {
        	synchronized(listener){
        		if(listeners.get(listener) != null){
        			//Bring the current service on top
                    //first remove it - if it is present in the vector this.sources
        			listener.sources.removeElement(this);
                    listener.sources.addElement(this);
        			return;
        		}else if(listener.sources.contains(this)) {
        			return;
        		}
	            listener.sources.addElement(this);
	            listeners.put(listener,listener);
			}
        }
		// subManager is read once because another thread may clear it at any time.
		SubMan subManagerLocal = subManager;
		if ( subManagerLocal == null ) {
			try {
				initSubscriptionManager();
			} catch (Exception e) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "UPnPServiceImpl.java", 259, "UPnPServiceImpl", "addEventListener", "Unable to subscribe due to invalid subscribtion URL", e);
                }
            }
        } else {
            //already subscribed, so send the last known values of the
            //state variables to the new listener.
        	if(subManagerLocal.isSubscribed()) {
            	
            	Enumeration en = vars.keys();
            	if(vars.size() > 0){
	            	Hashtable ht = new Hashtable(vars.size(),1);
	            	
					while (en.hasMoreElements()) {
						SSV ssv = (SSV) vars.get(en.nextElement());
		            	if(ssv.getValue() != null){
		            		ht.put(ssv.getName(), ssv.getValue());
		            	}
					}
					EventSender tmp = (EventSender)Statics.evSenders.getObject();
					tmp.setEvent(ht, listener.listener, this);
                    synchronized(listeners) {
                        activeEventSendersCount++;    
                    }
					Shared.tp.execute(tmp, "[UPnPDriver.ControlPoint] - - Sending Event to " + listener);
	            }
            }
        }
    }//addEventListener

    /**
     * Removing the last listener also unsubscribes.
     */
    public void removeEventListener(ListenerWrapper listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            synchronized(listener.sources){
                listener.sources.removeElement(this);
            }
            if(listeners.isEmpty()){
            	cleanSubscribtionManager();
            }
        }
    }
	/**
	 * Detaches whichever listener the enumeration yields first and returns it, or null if none is
	 * registered; the loop body runs at most once because of the break.
	 */
	public ListenerWrapper removeEventListener() {
		ListenerWrapper result = null;
		synchronized (listeners) {
			for (Enumeration en = listeners.keys(); en.hasMoreElements();) {
				result = (ListenerWrapper) en.nextElement();
				result.sources.removeElement(this);
				listeners.remove(result);
				break; 
			}
			if (listeners.isEmpty()) {
				cleanSubscribtionManager();
			}
		}
		return result;
	}
    
    public SSV getSSVByName(String name){
        if( vars != null){
            return (SSV)vars.get(name);
        }
        return null;
    }

    /**
     * Returns null when the service has no variables and throws after destroy; the array is filled
     * in the table's enumeration order.
     */
    public UPnPStateVariable[] getStateVariables(){
        
    	Dictionary stateVariablesLocal = vars;
		if( null == stateVariablesLocal ){
    		notifyReleasedState();
    		return null;
    	}
		UPnPStateVariable[] result = null;
        if(stateVariablesLocal.size()>0){
            result = new UPnPStateVariable[stateVariablesLocal.size()];
            Enumeration en = stateVariablesLocal.elements();
            for(int i=0; i<result.length && en.hasMoreElements(); i++)
                result[i] = (UPnPStateVariable) en.nextElement();
        }
        return result;
    }

    /**
     * Returns null when the service has no variables.
     */
    public SSV[] getStateVariablesI(){
        SSV[] result = null;
        if(vars.size()>0){
            result = new SSV[vars.size()];
            Enumeration en = vars.elements();
            for(int i=0; i<result.length && en.hasMoreElements(); i++)
                result[i] = (SSV)en.nextElement();

        }
        return result;
    }


    public UPnPStateVariable getStateVariable(String name){
    	
    	Dictionary stateVariablesLocal = vars;
    	if( null == stateVariablesLocal ){
    		notifyReleasedState();
    		return null;
    	}
		return (UPnPStateVariable) stateVariablesLocal.get(name);
    }

    /**
     * Hash computed lazily from udn, id and type joined together, with -1 marking "not computed";
     * a string whose hash really is -1 is recomputed each call, with the same result.
     */
    public int hashCode(){
        if(hash == -1){
            String tmp = udn;
            tmp = tmp.concat(id);
            tmp = tmp.concat(getType());
            hash = tmp.hashCode();
        }
        return hash;
    }

    public String toString(){
        return "UPnPService[type=" + serviceType + "] " + super.toString() + "\r\n" +
                "HASH: " + Integer.toHexString(hashCode()).toUpperCase() + "\r\n" +
                "Control URL: " + getControlUrl() + "\r\n" +
                "Service ID: " + id + "\r\n" +
				"Service Version = " + getVersion() + "\r\n" + 
                "UDN: " +  getUDN() + "\r\n";
    }

    public UPnPAction getAction(String name){
    	
    	Dictionary actionsLocal = actionsHt;
    	if(null == actionsLocal) {
    		notifyReleasedState();
    		return null;
    	}
		return (UPnPAction) actionsLocal.get(name);
    }

    /**
     * Joins only udn and id, unlike hashCode, which also adds the service type.
     */
    public String hashKey(){
        return udn + id;        
    }

    public UPnPDeviceImpl getParentDevice(){
        return parentDevice;
    }

    public String getId() {
        return id;
    }

    public String getUDN() {
        return udn;
    }

    /**
     * @return a page address URL string pointing to SCPD XML file for this service.
     */
    public String getScpdUrl() {
        return scpdUrl;
    }

    public String getControlUrl() {
        return cUrl;
    }

    public String getEventUrl() {
        return evUrl;
    }

    public String getType() {
        return serviceType;
    }

    /**
     * Returns the actions published by this UPnP Service.
     * @return the actions published by this UPnP Service.
     * Returns null if no actions implement this UPnP Service.
     */
    public UPnPAction[] getActions() {
    	
    	ActionImpl[] actionsLocal = actions;
    	if(null == actionsLocal) {
    		notifyReleasedState();
    		return null;
    	}
    	// An empty action list is reported as null, as the method's contract states.
    	return 0 == actionsLocal.length ? null : actionsLocal;
    }

    public String getVersion() {
		return version;
	}
        
    public void disableUnsubscribe(){
        SubMan subManagerLocal = subManager;
        if (subManagerLocal != null) {
            subManagerLocal.disableNet();
        }
    }

    /**
     * The reference is taken and cleared under lock, but unsubscribe and waitFor run outside it.
     * This keeps initSubscriptionManager from being blocked while the network call finishes.
     */
    private void cleanSubscribtionManager(){
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "UPnPServiceImpl.java", 445, "UPnPServiceImpl", "cleanSubscribtionManager", "");
        }
        SubMan subManagerLocal = null;
        synchronized(lock) {
        	subManagerLocal = subManager;
        	subManager = null;
        }
		if (null != subManagerLocal) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "UPnPServiceImpl.java", 452, "UPnPServiceImpl", "cleanSubscribtionManager", "will unsubscribe!");
			}
            subManagerLocal.unsubscribe(true);
            subManagerLocal.waitFor();
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "UPnPServiceImpl.java", 455, "UPnPServiceImpl", "cleanSubscribtionManager", "unsubscribe finished!");
			}
        }
    }

    /**
     * An existing manager is reused and subscribe is called every time; if subscribe throws
     * IOException, the manager stays assigned.
     */
    private void initSubscriptionManager() throws IOException {
        synchronized(lock) { // guards access to subManager variable
            if (null == subManager) {
                subManager = new SubMan(this, Shared.upnpExecContext);
            }
            subManager.subscribe();
        }
    }

	/**
	 * Invoked by an event sender when it finishes, to decrement the "activeEventSendersCount"
	 * property and wake up threads waiting in waitEventSenders.
	 */
	void removeEventSender() {
        synchronized (listeners) {
        	activeEventSendersCount--;
        	listeners.notifyAll();
        }
	}
	
	/**
	 * The caller must hold the listeners monitor. Each wakeup recomputes the time left: with
	 * stopTimeout 3000 and a wakeup after 1000 with one sender still active, it waits 2000 more.
	 * The loop also absorbs early wakeups.
	 */
	private void waitEventSenders() {
        try {// Set the max time the CP can wait for event senders to finish.
	        long startTime = Time.getTick();
	        long elapsedTime = 0; 
	        while(0 < activeEventSendersCount && elapsedTime < Shared.stopTimeout) {
	            listeners.wait(Shared.stopTimeout - elapsedTime);
				elapsedTime = Time.getTick() - startTime;
	        }
	        // Senders still running after the timeout are only logged; destroy continues anyway.
	        if(0 < activeEventSendersCount) {
	        	Logger.trace(2, "UPnPServiceImpl.java", 489, "UPnPServiceImpl", "waitEventSenders", "There are still " + activeEventSendersCount + " alive event sender/s after " + Shared.stopTimeout + " ms stopping timeout for: " + udn + "->" + id, null);
	        }
        } catch (InterruptedException ie) {
        	// Restores the interrupt flag so the caller still sees the interruption.
        	Thread.currentThread().interrupt();
        }
	}
    
    /**
     * Throws an IllegalStateException to notify the caller that the service
     * belongs to a removed UPnP device.
     */
    private void notifyReleasedState() {
		throw new IllegalStateException("The UPnP service belongs to a removed UPnP device: " + udn);
	}		
}
