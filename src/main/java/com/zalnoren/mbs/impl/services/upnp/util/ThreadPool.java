/*
 * Runs jobs through the OSGi ThreadPoolManager service when one is available, and otherwise starts
 * a plain thread for each job. The constructor looks up the service and registers a listener that
 * drops it when it unregisters and adopts a newly registered one; close undoes both. Every read
 * and change of the held service happens under poolSync, so releasing the service and handing it a
 * job never overlap.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * a wrapper around the com.zalnoren.util.threadpool.ThreadPoolManager
 * 
 */
public class ThreadPool implements ThreadPoolManager {
    /**
     * A wrapped ThreadPoolManager.
     */
    ThreadPoolManager tpm;
    /**
     * ThreadPoolManager synchronization object.
     */
    final Object poolSync = new Object();
    /**
     * Service reference for the ThreadPoolManager.
     */
    ServiceReference tpRef;
    /**
     * Listener for the ThreadPoolManager services.
     */
    ServiceListener sl;

    /**
     * Constructor.
     * 
     * @param bc the BundleContext used to obtain the ThreadPoolManager
     */
    public ThreadPool(final BundleContext bc) {
	// The listener is built before the first lookup but registered only after it, so it starts
	// reacting once tpRef and tpm already hold any service found at construction.
	sl = new ServiceListener() {
	    public void serviceChanged(ServiceEvent se) {
		synchronized (poolSync) {
		    // Only the unregistration of the service currently held matters; equals against a null
		    // tpRef is false, so nothing happens when no service is held.
		    if (se.getType() == ServiceEvent.UNREGISTERING && se.getServiceReference().equals(tpRef)) {
			if (tpRef != null) {
			    try {
				bc.ungetService(tpRef);
			    } catch (Throwable th) {
				Logger.trace(1, "ThreadPool.java", 37, "ThreadPool.ThreadPool(...).new ServiceListener() {...}", "serviceChanged", "An error while ungetting the service reference: " + tpRef, th);
			    }
			}
			// Clearing both makes the execute methods fall back to new threads until another
			// manager registers.
			tpRef = null;
			tpm = null;
		    } else if (se.getType() == ServiceEvent.REGISTERED && tpm == null) {
			// A new registration is adopted only while none is held; further managers are ignored
			// while tpm is set.
			tpRef = se.getServiceReference();
			tpm = (ThreadPoolManager) bc.getService(tpRef);
		    }
		}
	    }
	};
	// getServiceReference yields null when no manager is registered, which leaves tpm null and the
	// fallback active.
	tpRef = bc.getServiceReference(ThreadPoolManager.class.getName());
	if (tpRef != null) {
	    tpm = (ThreadPoolManager) bc.getService(tpRef);
	}
	try {
	    bc.addServiceListener(sl, "(ObjectClass=" + ThreadPoolManager.class.getName() + ")");
	} catch (InvalidSyntaxException ise) {
	    Logger.trace(1, "ThreadPool.java", 58, "ThreadPool", "ThreadPool", "An unexpected exception. The filter must be always valid.", ise);
	}
    }

    /**
     * Ungets the ThreadPoolManager service reference if possible.
     * 
     * @param bc the BundleContext used to obtain the ThreadPoolManager
     */
    public void close(final BundleContext bc) {
	// Removing the listener first keeps a late REGISTERED event from acquiring a service that
	// would then never be released.
	bc.removeServiceListener(sl);
	synchronized (poolSync) {
	    if (tpRef != null) {
		try {
		    bc.ungetService(tpRef);
		} catch (Throwable th) {
		    Logger.trace(1, "ThreadPool.java", 69, "ThreadPool", "close", "An error while ungetting the service reference: " + tpRef, th);
		}
		tpRef = null;
		tpm = null;
	    }
	}
    }

    public void execute(Runnable job, String name) throws IllegalArgumentException {
	synchronized (poolSync) {
	    // without a pool service the job runs in a new thread
	    if (tpm != null) {
		// Delegating while holding poolSync keeps close or an unregistration from releasing the
		// service during the call.
		tpm.execute(job, name);
	    } else {
		new Thread(job, name).start();
	    }
	}
    }

    public void execute(Runnable job, int priority, String name) throws IllegalArgumentException {
	synchronized (poolSync) {
	    // without a pool service the job runs in a new thread
	    if (tpm != null) {
		tpm.execute(job, priority, name);
	    } else {
		Thread newExecutionThread = new Thread(job, name);
		// Thread.setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
		// MAX_PRIORITY, matching the declared throws.
		newExecutionThread.setPriority(priority);
		newExecutionThread.start();
	    }
	}
    }

    public boolean executeNoDelay(Runnable job, int priority, String threadName) throws IllegalArgumentException {
	synchronized (poolSync) {
	    if (tpm != null) {
		return tpm.executeNoDelay(job, priority, threadName);
	    } else {
		Thread newExecutionThread = new Thread(job, threadName);
		newExecutionThread.setPriority(priority);
		newExecutionThread.start();
	    }
	    // The fallback always reports acceptance, since it starts a new thread at once.
	    return true;
	}
    }

    public boolean executeIfFree(Runnable job, int priority, String threadName) throws IllegalArgumentException {
	synchronized (poolSync) {
	    if (tpm != null) {
		return tpm.executeIfFree(job, priority, threadName);
	    }
	    // Without a pool there is no free worker to check, so the job is refused and not run.
	    return false;
	}
    }

    public void reset() {
	synchronized (poolSync) {
	    if (tpm != null) {
		// With no service held, reset does nothing.
		tpm.reset();
	    }
	}
    }
}
