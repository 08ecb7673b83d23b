/*
 * Starts the host and uses ConfigAdmin to save a reject filter that names one peer's UDN. It then
 * announces that peer and a second one, and records the UDN of every UPnPDevice service event. The
 * second peer's embedded device appearing ends the wait, so the test does not sleep for a fixed
 * time. The accepted root must then be among the recorded UDNs and the rejected root must not.
 * Cleanup deletes the configuration and waits for the accepted root to leave the registry before
 * both peers close.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceListener;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.upnp.UPnPDevice;

import com.zalnoren.mbs.impl.services.upnp.Host;

/** A device filter given through ConfigAdmin (PID mbs.upnp.cp.devicefilter) keeps a matching device out. */
public class DeviceFilterConfigTest {

  @Test
  public void configuredRejectFilterKeepsAMatchingDeviceOut() throws Exception {
    BundleContext bc = Host.start();
    ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(bc.getServiceReference(ConfigurationAdmin.class.getName()));
    Peer rejected = new Peer();
    Peer accepted = new Peer();
    Vector registered = new Vector();
    // The UDN is recorded for every event type, not only registrations, and a Vector is used
    // because framework threads add while the test thread reads.
    ServiceListener l = e -> registered.add(e.getServiceReference().getProperty(UPnPDevice.UDN));
    bc.addServiceListener(l, "(objectClass=" + UPnPDevice.class.getName() + ")");
    Configuration c = cm.getConfiguration(DeviceFiltering.PID, null);
    Hashtable props = new Hashtable();
    props.put(DeviceFiltering.REJECT_FILTERS, new String[] {"(" + UPnPDevice.UDN + "=" + rejected.udn + ")"});
    c.update(props);
    try {
      // ConfigAdmin delivers the configuration on a thread of its own
      for (long end = System.currentTimeMillis() + 5000; Statics.devFilter.isDeviceAcceptedByFilters(rejected.udn)
          && System.currentTimeMillis() < end;) {
        Thread.sleep(20);
      }
      rejected.alive();
      accepted.alive();
      // Waits up to 10 seconds for the accepted peer's embedded device; the rejected peer was
      // announced first and so has had at least as long to be refused.
      for (long end = System.currentTimeMillis() + 10000; !registered.contains(accepted.embUdn)
          && System.currentTimeMillis() < end;) {
        Thread.sleep(50);
      }
      assertTrue("the other device was not found", registered.contains(accepted.udn));
      assertFalse("the configured filter let the device in", registered.contains(rejected.udn));
    } finally {
      bc.removeServiceListener(l);
      // Deleting the configuration takes the reject filter out of ConfigAdmin.
      c.delete();
      accepted.byebye();
      // Waits up to 10 seconds for the accepted root's UPnPDevice service to go; the rejected peer
      // needs no such wait because it was asserted never to be registered.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
          && bc.getServiceReferences(UPnPDevice.class.getName(), "(" + UPnPDevice.UDN + "=" + accepted.udn + ")") != null;) {
        Thread.sleep(50);
      }
      rejected.close();
      accepted.close();
    }
  }
}
