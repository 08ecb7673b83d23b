/*
 * Tests that ConfigurationAdmin changes reach the driver running in the shared Host framework: a
 * new HTTP port range moves it to a port in that range, the log switches make device filter
 * changes print a debug trace, and a property of an unexpected type does not stop it from
 * starting. Every test restores or deletes the configurations it touched and waits for the driver
 * to come back, because all tests share one driver. Results are polled with await rather than
 * checked once, since the driver reacts to configuration updates later.
 */
package com.zalnoren.mbs.impl.services.upnp.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.zalnoren.mbs.impl.services.upnp.Host;

/** ConfigAdmin configures the driver (mbs.upnp.pid) and its debug log (the device filters: cp/DeviceFilterConfigTest). */
public class ConfigTest {

  private static BundleContext bc;
  private static ConfigurationAdmin cm;

  @BeforeClass
  public static void host() throws Exception {
    // Host.start builds the framework and driver only on its first call, so this class shares them
    // with the other test classes.
    bc = Host.start();
    cm = (ConfigurationAdmin) bc.getService(bc.getServiceReference(ConfigurationAdmin.class.getName()));
  }

  /** Polls cond for up to ms. */
  interface Cond {
    boolean holds() throws Exception;
  }

  /**
   * Returns true as soon as cond holds and false once the deadline has passed, checking every 50
   * ms; cond is checked at least once, even with ms 0.
   */
  static boolean await(long ms, Cond cond) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!cond.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  static InetAddress local() throws Exception {
    return InetAddress.getByName(System.getProperty("upnp.bind.address"));
  }

  /** @return the HTTP port the driver publishes in mbs.upnp.used.ports */
  static int usedPort() {
    Object ports = System.getProperties().get("mbs.upnp.used.ports");
    // Gives -1 while the driver has published no port.
    return ports == null ? -1 : Integer.parseInt(ports.toString());
  }

  @Test
  public void portRangeRestartsTheDriver() throws Exception {
    final int oldPort = usedPort();
    final int min = 40300;
    final int max = 40400;
    // The new range must exclude the current port, or the wait below could succeed without any
    // restart.
    assertFalse(oldPort >= min && oldPort < max);
    Configuration c = cm.getConfiguration(UPnPConfigService.PID, null);
    Hashtable props = new Hashtable();
    props.put("upnp.http.minport", Integer.valueOf(min));
    props.put("upnp.http.maxport", Integer.valueOf(max));
    c.update(props);
    try {
      assertTrue("the driver publishes a port of the new range",
          await(5000, () -> usedPort() >= min && usedPort() < max));
      new Socket(local(), usedPort()).close();
      try {
        // A refused connection on the old port shows the previous HTTP server was closed, not left
        // beside the new one.
        new Socket(local(), oldPort).close();
        fail("the old HTTP server still answers");
      } catch (ConnectException e) {
        // restarted
      }
    } finally {
      c.delete();
      // PowerMan is the last service the restarted driver registers
      assertTrue("back to the default range", await(5000, () -> usedPort() == oldPort
          && bc.getServiceReference("com.zalnoren.mbs.services.upnp.PowerMan") != null));
    }
  }

  @Test
  public void logSwitchesTurnDebugTracingOn() throws Exception {
    Configuration log = cm.getConfiguration("mbs.upnp.managed.log", null);
    Dictionary old = log.getProperties();
    Hashtable on = new Hashtable();
    // Copies the current log settings so that only the two debug switches differ.
    for (Enumeration e = old.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      on.put(key, old.get(key));
    }
    on.put("mbs.upnp.debug.enable", Boolean.TRUE);
    on.put("mbs.upnp.debug.cp.DeviceFiltering", Boolean.TRUE);
    Configuration filter = cm.getConfiguration("mbs.upnp.cp.devicefilter", null);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output is captured with autoflush so trace lines appear in out at once.
    System.setOut(new PrintStream(out, true));
    try {
      log.update(on);
      // each change of the filters traces them once the switches are on
      assertTrue("a debug trace of DeviceFiltering", await(5000, () -> {
        Hashtable f = new Hashtable();
        // The nanoTime suffix makes every retry a real change of the filter, so each one can
        // trigger a new trace.
        f.put("upnp.cp.filter.reject", "(UPnP.device.UDN=uuid:traced-" + System.nanoTime() + ")");
        filter.update(f);
        Thread.sleep(100);
        return out.toString().indexOf("[DeviceFiltering::updated]") != -1;
      }));
    } finally {
      System.setOut(stdout);
      log.update(old);
      filter.delete();
    }
  }

  /** A property of another type than the driver reads fails the update, and the driver still starts. */
  @Test(timeout = 30000)
  public void wrongTypeAtStart() throws Exception {
    Configuration c = cm.getConfiguration(UPnPConfigService.PID, null);
    Hashtable props = new Hashtable();
    props.put("mbs.upnp.watchdog.timeout", Integer.valueOf(5000)); // read as a Long
    // The driver is stopped first so that the bad value is already present when start reads the
    // configuration.
    Host.driver.stop(bc);
    c.update(props);
    try {
      Host.driver.start(bc);
      // A published port shows the driver started its HTTP server despite the rejected property.
      assertTrue(usedPort() > 0);
    } finally {
      c.delete();
      assertTrue("restarted", await(5000, () -> bc.getServiceReference("com.zalnoren.mbs.services.upnp.PowerMan") != null));
    }
  }
}
