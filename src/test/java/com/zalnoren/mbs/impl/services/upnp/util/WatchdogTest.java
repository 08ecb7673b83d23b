package com.zalnoren.mbs.impl.services.upnp.util;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.zalnoren.mbs.impl.services.upnp.Host;
import com.zalnoren.mbs.impl.services.upnp.config.UPnPConfigService;
import com.zalnoren.mbs.services.upnp.PowerMan;

/**
 * With mbs.upnp.watchdog on, a new network interface of the host restarts the driver. The test adds a veth
 * pair (it gets only kernel-made link-local addresses), so it runs only in the loopback-only namespace of -Djvm.
 */
public class WatchdogTest {

  static final String LINK = "upnpwd0";

  /**
   * The command's output goes to the test's console. The exit code is returned, and 0 means
   * success.
   */
  static int ip(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "ip";
    System.arraycopy(args, 0, cmd, 1, args.length);
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }

  /** @return the watchdog's thread, or null */
  static Thread watchdog() {
    // The watchdog is found by its type among all live threads. Only a live one counts.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof UPnPWatchdog && t.isAlive()) {
        return t;
      }
    }
    return null;
  }

  /**
   * Restarts the driver with the configuration props (null: none), given while it is stopped so that
   * ConfigAdmin's own restart does not race ours; unlink removes the test's link meanwhile.
   */
  static void restartDriver(BundleContext bc, Configuration c, Hashtable props, boolean unlink) throws Exception {
    Host.driver.stop(bc);
    Thread old = watchdog();
    if (old != null) {
      old.join(5000); // it frees the driver as it ends
    }
    // Deleting the configuration returns the driver to its defaults.
    if (props != null) {
      c.update(props);
    } else {
      c.delete();
    }
    if (unlink) {
      // The link is deleted before the driver starts, so the restarted watchdog lists the host as
      // it was before the test.
      ip("link", "del", LINK);
    }
    Host.driver.start(bc);
  }

  @Test
  public void newInterfaceRestartsTheDriver() throws Exception {
    List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
    // On any other host the test is skipped, not failed.
    Assume.assumeTrue("only in the loopback-only namespace (-Djvm)", nis.size() == 1 && nis.get(0).isLoopback());
    BundleContext bc = Host.start();
    ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(bc.getServiceReference(ConfigurationAdmin.class.getName()));
    Configuration c = cm.getConfiguration(UPnPConfigService.PID, null);
    Hashtable props = new Hashtable();
    props.put("mbs.upnp.watchdog", Boolean.TRUE);
    props.put("mbs.upnp.watchdog.timeout", Long.valueOf(100));
    // A Vector is used because the framework delivers events on its own thread while this thread
    // reads them.
    Vector events = new Vector();
    ServiceListener l = e -> events.add(Integer.valueOf(e.getType()));
    boolean linked = false;
    try {
      restartDriver(bc, c, props, false); // the watchdog starts with the driver
      Thread dog = watchdog();
      assertNotNull("no watchdog", dog);
      for (long end = System.currentTimeMillis() + 5000; dog.getState() != Thread.State.TIMED_WAITING
          && System.currentTimeMillis() < end;) { // until it has listed the interfaces
        Thread.sleep(10);
      }
      // The listener is added only after the watchdog has listed the interfaces, so it records
      // only the restart caused by the new link.
      bc.addServiceListener(l, "(objectClass=" + PowerMan.class.getName() + ")");
      // linked tells the finally block whether there is a link to delete. Without permission to
      // add a veth pair, the test is skipped.
      linked = ip("link", "add", LINK, "type", "veth", "peer", "name", LINK + "p") == 0;
      Assume.assumeTrue("no veth", linked);
      assertEquals(0, ip("link", "set", LINK, "up"));
      assertEquals(0, ip("link", "set", LINK + "p", "up"));

      for (long end = System.currentTimeMillis() + 5000; !events.contains(Integer.valueOf(ServiceEvent.REGISTERED))
          && System.currentTimeMillis() < end;) {
        Thread.sleep(50);
      }
      assertTrue("the driver was not restarted", events.contains(Integer.valueOf(ServiceEvent.REGISTERED)));
      // The restart must unregister PowerMan before it registers it again.
      assertEquals(Integer.valueOf(ServiceEvent.UNREGISTERING), events.get(0));
      for (int n = -1; n != events.size();) { // each end of the pair may restart it once more
        n = events.size();
        Thread.sleep(500);
      }
      // After the last restart, PowerMan must be registered, so the driver is running.
      assertEquals(Integer.valueOf(ServiceEvent.REGISTERED), events.lastElement());
      Object port = System.getProperties().get("mbs.upnp.used.ports");
      // Connecting to the port at the bind address shows that the restarted driver listens. This
      // parses the property as a single port number.
      new Socket(InetAddress.getByName(System.getProperty("upnp.bind.address")), Integer.parseInt(port.toString())).close();
    } finally {
      // The listener is removed first, so the cleanup restart is not recorded.
      bc.removeServiceListener(l);
      restartDriver(bc, c, null, linked);
    }
  }
}
