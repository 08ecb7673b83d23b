package com.zalnoren.mbs.services.upnp.api;

import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Controls the UPnP control point: its cache, its searches and the devices
 * it accepts.
 */
public interface UPnPControlPoint {
  /**
   * The key of the replacement service type or id in the dictionary given to
   * addServiceUrlsReplacement.
   */
  public static final String UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE = "upnp.cp.upnpservice.url.replacement.service";
  /** The key of the SCPD URL replacement. */
  public static final String UPNP_CONTROL_POINT_SCPD_URL = "upnp.cp.upnpservice.SCPDURL";
  /** The key of the control URL replacement. */
  public static final String UPNP_CONTROL_POINT_CONTROL_URL = "upnp.cp.upnpservice.controlURL";
  /** The key of the event subscription URL replacement. */
  public static final String UPNP_CONTROL_POINT_EVENTSUB_URL = "upnp.cp.upnpservice.eventSubURL";
  /** The key of the device filter of a replacement. */
  public static final String UPNP_CONTROL_POINT_FILTER = "upnp.cp.filter";

  void forceRemoveDeviceFromCache(UPnPDevice device);

  void forceRemoveDeviceFromCache(String udn);

  void setMSearchTimeOut(int mx);

  /**
   * @param minutes - the interval between two searches.
   */
  void setMSearchInterval(int minutes);

  /**
   * @param seconds - the timeout of the description downloads.
   */
  void setXCPDDownloadTimeout(int seconds);

  void forceSearch();

  /**
   * @return the id of the filter, for removeDeviceFilter.
   */
  Object addAcceptDeviceFilter(String filter) throws InvalidSyntaxException;

  /**
   * @return the id of the filter, for removeDeviceFilter.
   */
  Object addRejectDeviceFilter(String filter) throws InvalidSyntaxException;

  void removeDeviceFilter(Object id);

  /**
   * @return the id of the replacement, for removeServiceUrlsReplacement.
   */
  Object addServiceUrlsReplacement(Dictionary replacement);

  void removeServiceUrlsReplacement(Object id);
}
