/*
 * Watches for OSGi UPnPDevice root services marked for export and hands each one to a pooled
 * DeviceFinder on the shared thread pool. The finder gets the root and its child devices, wraps
 * them in ExportedDevice objects and passes the root to SSDPClient.export.
 * SSDPClient.processingRootDevices maps a UDN to the reference being processed. An UNREGISTERING
 * event that comes during processing only removes that entry, and the finder then undoes its own
 * export. refs, rootDevs and embDevs record every obtained service so unregisterDevice and
 * ungetServices can release them.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.time.Time;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.osgi.util.tracker.ServiceTracker;

public class ServiceImporter implements ServiceListener {

  private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.ServiceImporter");

  /**
   * Matches only root devices: an export marker and a UDN but no parent UDN; embedded devices are
   * found later by the finder through the root's childrenUDN property.
   */
  public static final String OBJECT_CALSS_FILTER = 
  "(&" +
      "(UPnP.export=*)" +
      "(UPnP.device.UDN=*)" +
      "(!" +
        "(UPnP.device.parentUDN=*)" +
      ")" +
      "(ObjectClass=org.osgi.service.upnp.UPnPDevice)" +
  ")";

    private static final String IMPORTING_DEVICE_NAME_PREFIX =
    "[UPnPDriver.Export] -  Importing Device ";

  final BundleContext bc;
  /**
   * Every root and child reference whose service was obtained, in the order added; ungetServices
   * drains it.
   */
  final Vector refs;
  /**
   * Root ServiceReference to its ExportedDevice; only keys present here are treated as roots by
   * unregisterDevice.
   */
  final Hashtable rootDevs;
  /**
   * Keyed by embedded ExportedDevice, so unregisterDevice can go from the root's embedded list
   * back to each child's reference.
   */
  final Hashtable embDevs;
  final SSDPClient server;

  /**
   * Finders handed to the thread pool and not yet finished; guarded by its own monitor and
   * notified on each removal so ungetServices can wait for them.
   */
  private final Set activeDeviceFinders;

  /**
   * A reference not in rootDevs (a child or an unknown device) is ignored. Otherwise it releases
   * each child's service and bookkeeping, then the root's. cancelExport is false when the export
   * failed or another registration of the same UDN is being processed.
   */
  void unregisterDevice(ServiceReference deviceServiceRef, boolean cancelExport) {

    ExportedDevice rootDevice = (ExportedDevice) this.rootDevs.remove(deviceServiceRef);
    if (null == rootDevice) {
      //unregister embeded or some other device
      return;
    }

    ExportedDevice[] embeddedDevices = rootDevice.getEmbeddedDevices();
    if (embeddedDevices != null) {
      for (int i = 0; i < embeddedDevices.length; i++) {
        ServiceReference embeddedRef = (ServiceReference) embDevs.remove(embeddedDevices[i]);
        if (embeddedRef != null) {
          refs.removeElement(embeddedRef);
          bc.ungetService(embeddedRef);
        }
      }
    }

    bc.ungetService(deviceServiceRef);
    refs.removeElement(deviceServiceRef);

    if (cancelExport) {
      server.cancelExport(rootDevice);
    }
  }

    public void serviceChanged(ServiceEvent event) {
    ServiceReference serviceRef = event.getServiceReference();
    String UDN = (String)serviceRef.getProperty("UPnP.device.UDN");

    if (event.getType() == ServiceEvent.REGISTERED) {
      // The UDN is put into processingRootDevices before execute, so an UNREGISTERING event
      // arriving while the finder runs can be detected by the missing entry.
      DeviceFinder deviceFinder = (DeviceFinder)finders.getObject();
      deviceFinder.setRootRef(serviceRef, this);
      markActiveDeviceFinder(deviceFinder);

      try {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
          Logger.trace(0, "ServiceImporter.java", 64,
                  "ServiceImporter", "serviceChanged",
                  "Processing registered event for " + UDN, null);
        }

        SSDPClient.processingRootDevices.put(UDN, serviceRef);
        Shared.tp.execute(deviceFinder, IMPORTING_DEVICE_NAME_PREFIX + UDN);
      } catch (Throwable t) {
        // Execute failed, so the finder will never run and release itself; undo its mark, the
        // processing entry and the pool loan here.
        unmarkActiveDeviceFinder(deviceFinder);
        SSDPClient.processingRootDevices.remove(UDN);
        finders.releaseObject(deviceFinder);
        Logger.trace(1, "ServiceImporter.java", 69,
                "ServiceImporter", "serviceChanged",
                "An error while importing UPnPDevice services", t);
      }

    } else if (event.getType() == ServiceEvent.UNREGISTERING) {
      if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "ServiceImporter.java", 73,
                "ServiceImporter", "serviceChanged",
                "Processing unregistering event for " + UDN, null);
      }
      // Removing the entry signals a running finder; after exporting it sees the entry gone and
      // unregisters the device itself.
      boolean isProcessingDevice = (null != SSDPClient.processingRootDevices.remove(UDN));
      if (isProcessingDevice) {
        /* device processing thread still runs, not registered
         * wait for there to finish and companion root device&its children
         * remove from processing table to have the processing thread
         * find eventually device service registered
         * i.e. unregister incoming asynchronously
         */
        return;
      }

      unregisterDevice(serviceRef, true);
    }
  }

  /**
   * Copies every property of the reference into a fresh map; the values themselves are shared, not
   * copied.
   */
  Map getDevProps(ServiceReference rootRef) {
    String[] propertyNames = rootRef.getPropertyKeys();
    Map props = new HashMap(17);
    for(int i=0; i<propertyNames.length; i++) {
      props.put(propertyNames[i], rootRef.getProperty(propertyNames[i]));
    }
    return props;
  }

  /**
   * The finders pool, though declared further down, is already built here because field
   * initializers run before the constructor body, so events delivered right after the listener is
   * added can use it.
   */
  public ServiceImporter(SSDPClient server, BundleContext bc)
          throws UPnPException {

    this.refs = new Vector();
    this.rootDevs = new Hashtable(5);
    this.embDevs = new Hashtable(5);
    this.activeDeviceFinders = new HashSet();

    this.server = server;
    this.bc = bc;
    
    try {
      bc.addServiceListener(this, OBJECT_CALSS_FILTER);
    }
    catch(Throwable t) {
      Logger.trace(1, "ServiceImporter.java", 122,
              "ServiceImporter", "ServiceImporter",
              "The service listener cannot be added.", t);

      throw new UPnPException(UPnPException.DEVICE_INTERNAL_ERROR, t.getMessage());
    }
  }

  /**
   * This method is used to export all the UPnPDevices which were already connected when the
   * driver is started.
   *
   */

  public void importAllServices () {
    // Both are nulled after each hand-over, so the catch only rolls back the one whose execute
    // failed; for example a failure on the third reference leaves the first two finders running.
    DeviceFinder deviceFinder = null;
    String UDN = null;

    try {
      ServiceReference[] references = bc.getServiceReferences(UPnPDevice.class.getName(), OBJECT_CALSS_FILTER);
      if (null != references) {
        for(int i=0; i < references.length; i++){
             deviceFinder = (DeviceFinder)finders.getObject();
             deviceFinder.setRootRef(references[i], this);
             markActiveDeviceFinder(deviceFinder);
             UDN = (String)references[i].getProperty("UPnP.device.UDN");
             if(Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                 Logger.trace(0, "ServiceImporter.java", 137,
                        "ServiceImporter", "importAllServices" ,
                        "ServiceImporter::importAllServices - Processing event for " + UDN, null);
             }
             SSDPClient.processingRootDevices.put(UDN, references[i]);
             Shared.tp.execute(deviceFinder, IMPORTING_DEVICE_NAME_PREFIX + UDN);
             //handed over: the finder releases itself
             deviceFinder = null;
             UDN = null;
        }
      }
    }
    catch (Exception e) {
      if (null != deviceFinder) {
        unmarkActiveDeviceFinder(deviceFinder);
        finders.releaseObject(deviceFinder);
      }
      if (null != UDN) {
        SSDPClient.processingRootDevices.remove(UDN);
      }
      Logger.trace(1, "ServiceImporter.java", 145,
              "ServiceImporter", "importAllServices",
              "An error while importing all UPnPDevice services.", e);
    }
  }

  /**
   * Pooled worker; the instance given to the ObjectPool constructor serves only as the creator of
   * new ones, and each is bound to the enclosing ServiceImporter.
   */
  public class DeviceFinder implements Runnable, ObjectCreator {
    private ServiceReference rootRef;
    private ServiceImporter source;

    public Object getInstance() {
      return new DeviceFinder();
    }

    public void setRootRef(ServiceReference rootRef, ServiceImporter source) {
      this.rootRef = rootRef;
      this.source = source;
    }

    /**
     * The finally always unmarks the finder and returns it to the pool, even if processing throws;
     * the pool is read before source is cleared.
     */
    public void run() {
      try {
        processDevice();
      } finally {
          unmarkActiveDeviceFinder(this);
          ObjectPool op = source.finders;
          source = null;
          rootRef = null;
          op.releaseObject(this);
      }
    }

    private void processDevice() {
      final String UDN = (String)rootRef.getProperty("UPnP.device.UDN");

      // Null when the service was unregistered before this ran, so there is nothing to export.
      UPnPDevice root = (UPnPDevice)source.bc.getService(rootRef);
      if (null == root) {
          //event for the removed device, no need for processing
          SSDPClient.processingRootDevices.remove(UDN);
          return;
        }

      UPnPDevice[] childDevices = null;
      ServiceReference[] childrenServiceRefs = null;

      String[] childrenUDNs = (String[])rootRef.getProperty("UPnP.device.childrenUDN");
      if(childrenUDNs != null && childrenUDNs.length > 0) {

        childrenServiceRefs = new ServiceReference[childrenUDNs.length];
        childDevices = new UPnPDevice[childrenUDNs.length];

        // Get the child device service references
        try {
            for (int i = 0; i < childrenUDNs.length; i++) {
              String childDeviceFilter = "(&(UPnP.export=*)" +
              "(UPnP.device.UDN=" + childrenUDNs[i] + "))";
              ServiceReference[] childServiceRefs = source.bc.getServiceReferences("org.osgi.service.upnp.UPnPDevice", childDeviceFilter);
              //if no child device service ref
              if(null == childServiceRefs || 0 == childServiceRefs.length) {
                //wait for the event's delivery
                ServiceTracker childDeviceTracker = new ServiceTracker(source.bc, source.bc.createFilter(childDeviceFilter), null);
                childDeviceTracker.open();
                childDeviceTracker.waitForService(2000);
                ServiceReference childDeviceSRef = childDeviceTracker.getServiceReference();
                childDeviceTracker.close();
                childrenServiceRefs[i] = childDeviceSRef;
              }
            else {
              //take the first registered child device service
              childrenServiceRefs[i] = childServiceRefs[0];
            }

            //if we have a ref, get the child device
            if (null != childrenServiceRefs[i]) {
              childDevices[i] = (UPnPDevice)source.bc.getService(childrenServiceRefs[i]);
            }

            //no service ref got for the given UDN - we cannot go further
            if (null == childDevices[i]) {
              // Without every child the device cannot be exported; the catch below rolls back.
              throw new IllegalArgumentException("Cannot find UPnP child device" +
                  " with UDN: " + childrenUDNs[i]);
            }
          }
        }
        catch(Exception e) {
           Logger.trace(2, "ServiceImporter.java", 260,
                        "ServiceImporter.DeviceFinder", "run",
                        "An error while accessing the children.", e);
           //could not proceed
           SSDPClient.processingRootDevices.remove(UDN);
           //unget previously got child refs
           for (int i = 0; i < childrenServiceRefs.length && null != childrenServiceRefs[i]; i++) {
             source.bc.ungetService(childrenServiceRefs[i]);
           }
           //and the root device got above
           source.bc.ungetService(rootRef);
           return;
        }
      }

      //construct exported root
      ExportedDevice rootDevice = new ExportedDevice(root, source.getDevProps(rootRef), null);

      //construct exported embedded
      if (childrenServiceRefs != null) {
        ExportedDevice[] childExportedDevices = new ExportedDevice[childrenServiceRefs.length];
        for(int i=0; i<childrenServiceRefs.length; i++){
          // Children are recorded before export so unregisterDevice can release them through the
          // root's embedded list.
          source.refs.addElement(childrenServiceRefs[i]);
          childExportedDevices[i] = new ExportedDevice(childDevices[i], source.getDevProps(childrenServiceRefs[i]), rootDevice);
          childExportedDevices[i].setServiceReference(childrenServiceRefs[i]);
          source.embDevs.put(childExportedDevices[i], childrenServiceRefs[i]);
        }
        rootDevice.setEmbeddedDevices(childExportedDevices);
      }

      //construct exported device and register it through server
      try {
        // Recorded before export so unregisterDevice can find the root whatever happens next.
        source.refs.addElement(rootRef);
        source.rootDevs.put(rootRef, rootDevice);
        source.server.export(rootDevice);

        /* no exception in export, everything went fine, export ongoing */
        boolean cleanProcessingDevice = false;
        boolean cancelExport = true;

        // Three outcomes: entry gone (UNREGISTERING came) means unregister and cancel the export;
        // entry holds a different reference of the same UDN (compareTo not 0, a newer
        // registration) means put it back and unregister without cancelling; same reference means
        // keep the export.
        synchronized (SSDPClient.processingRootDevices) {
          ServiceReference processingDeviceSRef = (ServiceReference)SSDPClient.processingRootDevices.remove(UDN);
          if (null != processingDeviceSRef) {
              if (0 != rootRef.compareTo(processingDeviceSRef)) {
                /* there is a service with the same UDN another event is being processed */
                cancelExport = false;
                SSDPClient.processingRootDevices.put(UDN, processingDeviceSRef);
              }
              else {
                //no other service registered, processing root device ref not change
                cleanProcessingDevice = true;
              }
          }
        }

        //unregister in case an UNREGISTERING event for processing device service has been fired
        if (!cleanProcessingDevice) {
          source.unregisterDevice(rootRef, cancelExport);
        }
      } catch (UPnPException upnpe) {
        //export failed - no export ongoing
        SSDPClient.processingRootDevices.remove(UDN);
        //no processing flags but export can be asynchronously registered
        source.unregisterDevice(rootRef, false);
        Logger.trace(2, "ServiceImporter.java", 305,
                "ServiceImporter.DeviceFinder", "run", "Exception while exporting the device: "+upnpe.getMessage(), upnpe);
      }
    }
  }

  /**
   * This method is used to unexportAll the UPnPDevices that were exported when the driver was started.
   *
   */
  public void ungetServices () {
    // Removing the listener first stops new finders from being started while waiting.
    bc.removeServiceListener(this);

    synchronized (activeDeviceFinders) {
      long startTime = Time.getTick();
      long elapsedTime = 0; // ms
      while (!activeDeviceFinders.isEmpty() &&
             elapsedTime < Shared.stopTimeout) {
        try {
          // Waits only the remaining time; for example with stopTimeout 5000 and a wake-up after
          // 3000 ms it waits at most 2000 ms more.
          activeDeviceFinders.wait(Shared.stopTimeout - elapsedTime);
        } catch (InterruptedException e) {}
        elapsedTime = Time.getTick() - startTime;
      }
      if (!activeDeviceFinders.isEmpty()) {
        Logger.trace(1, "ServiceImporter.java", 164,
                "ServiceImporter", "ungetServices",
                "There are active device finders after " + Shared.stopTimeout + " milliseconds awaiting.");
      }
    }

    ServiceReference sr;

    // Cancels the export for each root and releases every obtained service, children included.
    while(refs.size() > 0){
      sr = (ServiceReference)refs.elementAt(0);

      refs.removeElementAt(0);

      ExportedDevice root = (ExportedDevice)rootDevs.get(sr);
      // embedded device references have no entry in rootDevs
      if (null != root) {
          server.cancelExport(root);
      }

      bc.ungetService(sr);
    }
  }

  final ObjectPool finders = new ObjectPool(new DeviceFinder(), 4, 10, 4);

  private void markActiveDeviceFinder(DeviceFinder deviceFinder) {
      synchronized (activeDeviceFinders) {
          activeDeviceFinders.add(deviceFinder);
      }
  }

  /**
   * Null-safe; notify wakes ungetServices if it is waiting for the set to empty.
   */
  void unmarkActiveDeviceFinder(DeviceFinder deviceFinder) {
      if (null == deviceFinder) {
          return;
      }
      synchronized (activeDeviceFinders) {
          activeDeviceFinders.remove(deviceFinder);
          activeDeviceFinders.notify();
      }
  }
    
}
