package com.zalnoren.mbs.impl.services.upnp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;

/** The driver starts in its host, registers its services and binds its HTTP server; stop frees them. */
public class ActivatorTest {

  /**
   * Filters for the five services the driver registers; each one found adds 1 to registered.
   */
  private static final String[] SERVICES = {
    "(service.pid=mbs.upnp.pid)", "(service.pid=mbs.upnp.managed.log)", "(service.pid=mbs.upnp.cp.devicefilter)",
    "(objectClass=com.zalnoren.mbs.services.upnp.PowerMan)",
    "(objectClass=com.zalnoren.mbs.services.upnp.api.UPnPControlPoint)" };

  private static int registered(BundleContext bc) throws Exception {
    int n = 0;
    for (int i = 0; i < SERVICES.length; i++) {
      // The framework returns null when nothing matches, and that filter counts as 0.
      ServiceReference[] refs = bc.getServiceReferences((String) null, SERVICES[i]);
      n += refs == null ? 0 : 1;
    }
    return n;
  }

  /** An empty bundle whose context the driver runs on, as on its own bundle's. */
  private static Bundle contextBundle(BundleContext bc) throws Exception {
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    Manifest mf = new Manifest();
    mf.getMainAttributes().putValue("Manifest-Version", "1.0");
    mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    mf.getMainAttributes().putValue("Bundle-SymbolicName", "driver.context");
    // The jar holds only the manifest; closing the stream writes it.
    new JarOutputStream(jar, mf).close();
    return bc.installBundle("driver.context", new ByteArrayInputStream(jar.toByteArray()));
  }

  /** With both sides disabled the driver refuses to start, at once on a second start too. */
  @Test(timeout = 30000)
  public void bothSidesDisabled() throws Exception {
    BundleContext bc = Host.start();
    // Starts from a stopped driver, so every start below has to fail on its own.
    Host.driver.stop(bc);
    Bundle b = contextBundle(bc);
    System.setProperty("mbs.upnp.cp.disable", "true");
    System.setProperty("mbs.upnp.export.disable", "true");
    try {
      // A second start must fail in the same way and not wait.
      for (int i = 0; i < 2; i++) {
        b.start();
        try {
          Host.driver.start(b.getBundleContext());
          fail("started with both sides disabled");
        } catch (BundleException e) {
          assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Both the Control Point and the ExportManager are disabled"));
        }
        b.stop(); // as the host does after a failed start: the bundle's services go
      }
    } finally {
      System.clearProperty("mbs.upnp.cp.disable");
      System.clearProperty("mbs.upnp.export.disable");
      b.uninstall();
    }
    // With the properties cleared, the driver starts again on the host's context and registers all
    // its services.
    Host.driver.start(bc);
    assertEquals(SERVICES.length, registered(bc));
  }

  @Test
  public void startStopStart() throws Exception {
    BundleContext bc = Host.start();
    assertEquals(SERVICES.length, registered(bc));
    // Connecting to the first used port shows the HTTP server is bound.
    int port = Shared.usedPorts[0];
    InetAddress local = InetAddress.getByName(System.getProperty("upnp.bind.address"));
    new Socket(local, port).close();
    assertNotNull(PropertiesAccess.getProperties().get("mbs.upnp.used.ports"));

    Host.driver.stop(bc);
    assertEquals(0, registered(bc));
    try {
      // After stop the port must refuse connections.
      new Socket(local, port).close();
      fail("the HTTP server still answers after stop");
    } catch (ConnectException e) {
      // freed
    }
    assertNull(PropertiesAccess.getProperties().get("mbs.upnp.used.ports"));

    // as a real bundle's: after the bundle's stop, the context of its earlier start is invalid
    Bundle b = contextBundle(bc);
    // Two rounds, each on a freshly started context, show that a restart works after the bundle
    // was stopped.
    for (int i = 0; i < 2; i++) {
      b.start();
      Host.driver.start(b.getBundleContext());
      assertEquals(SERVICES.length, registered(bc));
      new Socket(local, Shared.usedPorts[0]).close();
      Host.driver.stop(b.getBundleContext());
      b.stop();
    }
    b.uninstall();

    Host.driver.start(bc);
    assertEquals(SERVICES.length, registered(bc));
    new Socket(local, Shared.usedPorts[0]).close();
  }

  /** A stop while the start waits for the framework's start; the driver starts again after it. */
  @Test(timeout = 30000)
  public void stopWhileStartDeferred() throws Exception {
    BundleContext bc = Host.start();
    Host.driver.stop(bc);
    Map config = new HashMap();
    // Own storage, cleaned on the first init, so this framework does not share the host's cache.
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-deferred");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    Framework fw = new FrameworkFactory().newFramework(config);
    fw.init(); // not started: the driver defers its start
    // Makes the activator wait for the framework's start, which never comes here.
    System.setProperty("mbs.upnp.startAfterFramework", "true");
    try {
      UPnPActivator deferred = new UPnPActivator();
      deferred.start(fw.getBundleContext());
      // A stop while the start is still deferred; the timeout catches a hang.
      deferred.stop(fw.getBundleContext());
    } finally {
      System.clearProperty("mbs.upnp.startAfterFramework");
      fw.stop();
    }
    Host.driver.start(bc);
    assertEquals(SERVICES.length, registered(bc));
  }
}
