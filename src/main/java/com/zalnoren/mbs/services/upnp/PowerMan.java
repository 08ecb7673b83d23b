package com.zalnoren.mbs.services.upnp;

/**
 * Suspends and resumes the SSDP traffic of the UPnP driver.
 */
public interface PowerMan {
  /**
   * Stops the SSDP traffic.
   * @return true if the driver was suspended.
   */
  boolean doSuspend();

  /**
   * Starts the SSDP traffic again.
   * @return true if the driver was resumed.
   */
  boolean doResume();
}
