// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.timer.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.util.timer.Timer;

/**
 * Registers a Timer service on start and unregisters and stops it on stop. Usable directly from a
 * test that has only a BundleContext.
 */
public class TimerActivator implements BundleActivator {

  private TimerImpl timer;
  private ServiceRegistration reg;

  public TimerActivator() {
  }

  public void start(BundleContext bc) {
    timer = new TimerImpl();
    reg = bc.registerService(Timer.class.getName(), timer, null);
  }

  public void stop(BundleContext bc) {
    if (reg != null) {
      try {
        reg.unregister();
      } catch (IllegalStateException e) {
        // already unregistered by the framework
      }
      reg = null;
    }
    if (timer != null) {
      timer.stop();
      timer = null;
    }
  }
}
