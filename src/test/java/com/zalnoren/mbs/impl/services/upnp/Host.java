package com.zalnoren.mbs.impl.services.upnp;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.cm.impl.Activator;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.zalnoren.util.timer.impl.TimerActivator;

/**
 * The driver's host for the tests: an embedded Felix framework with ConfigAdmin and the util
 * stand-in's Timer service, and the driver started through UPnPActivator, once per JVM
 * (Shared is static). Everything runs on the system bundle's context.
 */
public final class Host {
  public static BundleContext bc;
  public static UPnPActivator driver;

  public static synchronized BundleContext start() throws Exception {
    // bc is assigned only after every activator has started, so if one throws, bc stays null and
    // the next call builds a framework again.
    if (bc == null) {
      Map config = new HashMap();
      config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
      // The storage under target/felix-test is wiped when the framework first initialises, so
      // nothing from an earlier run is carried over.
      config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
      Framework fw = new FrameworkFactory().newFramework(config);
      fw.start();
      new Activator().start(fw.getBundleContext());
      new TimerActivator().start(fw.getBundleContext());
      driver = new UPnPActivator();
      driver.start(fw.getBundleContext());
      bc = fw.getBundleContext();
    }
    return bc;
  }
}
