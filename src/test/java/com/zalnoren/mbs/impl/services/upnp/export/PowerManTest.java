/*
 * Tests that suspending the UPnP driver through its PowerMan service silences SSDP, and that
 * resuming restores it. The first test exports a device, suspends, exports a second one, checks
 * that neither M-SEARCH answers nor alive announcements appear, then resumes and expects both
 * again. The second test restarts the driver with the control point disabled by a System property
 * and checks that resume still succeeds.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;

import com.zalnoren.mbs.impl.services.upnp.Host;
import com.zalnoren.mbs.impl.services.upnp.export.ExportPeer.*;
import com.zalnoren.mbs.services.upnp.PowerMan;

/** PowerMan.doSuspend stops the driver's SSDP, doResume brings it back. */
public class PowerManTest {

  /**
   * Every exported device gets a UUID starting with this, so found() and the listener can tell
   * this test's devices from any others on the network.
   */
  static final String PREFIX = "uuid:PowerManTest-";
  static final List<String> ROOT = Collections.singletonList("upnp:rootdevice");

  static ServiceRegistration export(BundleContext bc, String name) {
    Dev d = new Dev(PREFIX + name, "urn:schemas-upnp-org:device:Basic:1", name, new Serv[0], new UPnPIcon[0]);
    return bc.registerService(UPnPDevice.class.getName(), d, d.props);
  }

  /** @return whether an M-SEARCH for st gets an answer about a device of this test */
  static boolean found(String st) throws Exception {
    for (Map<String, String> answer : ExportPeer.search(st)) {
      // An answer without a USN header gives null here, which is skipped rather than failing.
      if (answer.get("USN") != null && answer.get("USN").startsWith(PREFIX)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void suspendStopsSsdpAndResumeBringsItBack() throws Exception {
    BundleContext bc = Host.start();
    PowerMan pm = (PowerMan) bc.getService(bc.getServiceReference(PowerMan.class.getName()));
    SsdpListener ssdp = new SsdpListener();
    ServiceRegistration before = export(bc, "before");
    // Stays null if the test fails before the second export, so the finally block unregisters only
    // what exists.
    ServiceRegistration during = null;
    try {
      assertFalse("not announced", ssdp.await("ssdp:alive", PREFIX + "before", ROOT, 5000).isEmpty());

      assertTrue(pm.doSuspend()); // it waits for the device's first announcements to end (5 s apart)
      during = export(bc, "during");
      assertFalse("an M-SEARCH answered while suspended", found("ssdp:all"));
      assertTrue("a device announced while suspended", ssdp.await("ssdp:alive", PREFIX + "during", ROOT, 0).isEmpty());

      assertTrue(pm.doResume());
      assertFalse("not announced after resume", ssdp.await("ssdp:alive", PREFIX + "during", ROOT, 5000).isEmpty());
      // The search target is the first device's own UUID, so only that device should answer.
      assertTrue("no M-SEARCH answer after resume", found(PREFIX + "before"));
    } finally {
      // Resumes again so that a failed assertion does not leave the driver suspended for later
      // tests.
      pm.doResume();
      before.unregister();
      if (during != null) {
        during.unregister();
      }
      ssdp.close();
    }
  }

  /** With the control point disabled the driver resumes too. */
  @Test(timeout = 30000)
  public void resumeWithOneSideDisabled() throws Exception {
    BundleContext bc = Host.start();
    Host.driver.stop(bc);
    // Set while the driver is stopped, so the next start reads it; the finally block clears it and
    // restarts the driver.
    System.setProperty("mbs.upnp.cp.disable", "true");
    try {
      Host.driver.start(bc);
      PowerMan pm = (PowerMan) bc.getService(bc.getServiceReference(PowerMan.class.getName()));
      assertTrue(pm.doSuspend());
      assertTrue("still suspended", pm.doResume());
    } finally {
      Host.driver.stop(bc);
      System.clearProperty("mbs.upnp.cp.disable");
      Host.driver.start(bc);
    }
  }
}
