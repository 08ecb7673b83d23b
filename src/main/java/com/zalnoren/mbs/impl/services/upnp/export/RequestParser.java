package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * The class is responsible for sending UPnP datagram packages.
 */
public class RequestParser implements Runnable, ObjectCreator {
  /**
   * If debug that is registered under the property:
   * mbs.upnp.debug.export.RequestParser is enable to it will debug into log the
   * information about each sending datagram package.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.export.RequestParser");

  /**
   * M-SEARCH request line.
   */
  public static final String MSEARCH = "M-SEARCH * HTTP/1.1";

  /**
   * It is used in case of notify messages.
   */
  public static final String MNOTIFY = "NOTIFY * HTTP/1.1";

  /**
   * This is root of all standards for search requests .
   */
  public static final String SSDP_ALL = "ssdp:all";

  /**
   * Root devices search target when a device respond on a discovery packet a
   * root devices will be only sent out.
   */
  public static final String UPNP_ROOT = "upnp:rootdevice";

  /**
   * Device search target.
   */
  public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:";

  /**
   * Service search target.
   */
  public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:";

  /**
   * Prefix of the max age header.
   */
  public static final String CACHE_CONTROL = "CACHE-CONTROL: max-age=";

  /**
   * A random generator used for delaying multicast responses.
   */
  private static final Random RANDOM_GENERATOR = new Random();

  /**
   * The packages is sent in this datagram and closed after each using of
   * RequestParser instance.
   */
  private DatagramSocket[] ds;

  /**
   * The destination port for every socket in the ds parameter.
   */
  private int[] port;

  /**
   * Request destination address - the request can be unicast or multicast.
   */
  private InetAddress[] destAddr;

  /**
   * Interface address which is used for export the packages.
   */
  private InetAddress[] iface;

  /**
   * Key of this request in the last requests of the SSDP client.
   */
  private String requestKey = "";

  /**
   * Request which is sent on the net. It could be NOTIFY or M-SEARCH.
   */
  private String req;

  /**
   * Formatted date of the request, sent in the search responses.
   */
  private String requestDate = null;

  /**
   * Flag which denotes for sending NOTIFY request.
   */
  private boolean notify = false;

  /**
   * Flag which denotes a sending of byebye device on the net.
   */
  private boolean byebye = false;

  /**
   * Enables the byebye before the first alive, and the stop once req leaves processingRootDevices.
   */
  private boolean isInitialExport = false;

  /**
   * UUID of the root device, sent in the 01-NLS header.
   */
  private String nlsUUID = "";

  /**
   * The pool's factory creates an unconfigured instance. setRequest must run before run().
   */
  public Object getInstance() {
    return new RequestParser();
  }

  /**
   * The host in the sending datagram package.
   *
   * @param target destination address
   * @return the HOST header line
   */
  private static String getHost(final InetAddress target) {
    // The port is always 1900, whatever destination port the packet itself uses.
    return "HOST: " + Shared.nip.getUrlHostAddress(target) + ":1900";
  }

  /**
   * All used datagram sockets will be closed by this method.
   */
  private void closeAll() {
    // Every entry is assumed non-null here. ds is set to null so a later clear() does not close
    // the sockets twice. Removing requestKey lets the same request be handled again.
    for (int i = 0; i < ds.length; i++) {
      ds[i].close();
    }
    ds = null;
    SSDPClient.lastRequests.remove(requestKey);
  }

  /**
   * Only RuntimeException and Error are rethrown. Any other Throwable from runit is dropped.
   */
  public void run() {
    Throwable x = null;
    try {
      runit();
    } catch (final Error t) {
      x = t;
    } catch (final RuntimeException t) {
      x = t;
    } catch (final Throwable t) {
      x = t;
    }
    if (x != null) {
      if (x instanceof RuntimeException) {
        throw (RuntimeException) x;
      }
      if (x instanceof Error) {
        throw (Error) x;
      }
    }
  }

  public void runit() {
    final Cache cacheLocal = SSDPClient.cache;
    if (null == cacheLocal) {
      closeAll();
      return;
    }
    // In notify mode req is the cache key of the root device. Otherwise it is the raw M-SEARCH
    // text.
    if (this.notify) {
      final ExportedDevice root = cacheLocal.get(req);
      if (root == null) {
        closeAll();
        return;
      }
      nlsUUID = root.getUUID();
      // With multiple ads disabled, a single round is sent.
      int deviceAdsCount = Shared.disalbleMultipleDeviceAds ? 1 : 3;
      int j = 0;
      // Alive rounds are sent 1 or 3 times. Before every round after the first, the loop sleeps 5
      // s and rechecks that the cache and root still exist. For an initial export it also checks
      // that req is still in processingRootDevices. A byebye request skips the sleep and the
      // checks and sends all rounds at once.
      for (;;) {
        if (!this.byebye) {
          if (j > 0) {
            try {
              Thread.sleep(5000);
              final Cache cache_ = SSDPClient.cache;
              if (null == cache_) {
                closeAll();
                return;
              }
              final ExportedDevice xRoot = cache_.get(req);
              if (xRoot == null) {
                closeAll();
                return;
              }
              if (this.isInitialExport && !SSDPClient.processingRootDevices.containsKey(req)) {
                closeAll();
                return;
              }
            } catch (final Throwable e) {
              Logger.trace(
                1, "RequestParser.java", 133, "RequestParser", "runit",
                "An error while releasing.",
                e); //$NON-NLS-1$
              SSDPClient.lastRequests.remove(requestKey);
              return;
            }
          }
        }
        // Only on the first round of an initial alive export: byebye is switched on briefly so
        // exportDevice builds byebye messages for the whole tree. It is switched off again before
        // the alive messages on the same round.
        final boolean sendByebyeBeforeFirstAlive = Shared.sendByebyeBeforeFirstAlive && this.isInitialExport &&
                                                   0 == j &&
                                                   !this.byebye;
        if (sendByebyeBeforeFirstAlive) {
          this.byebye = true;
          for (int h = 0; h < this.iface.length; h++) {
            this.exportDevice(root, this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
          }
          this.byebye = false;
        }
        for (int h = 0; h < this.iface.length; h++) {
          this.exportDevice(root, this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
        }
        j++;
        if (j >= deviceAdsCount) {
          break;
        }
      }
    } else { // if(notify==false) MSEARCH
      final String upperCaseRequest = req.toUpperCase();
      final String man = Shared.extractString(upperCaseRequest, "MAN:", "\r\n"); //$NON-NLS-1$
      final String mx = Shared.extractString(upperCaseRequest, "MX:", //$NON-NLS-1$
                                             "\r\n");
      // ST is taken from the original text so the case of uuid and urn values is kept. MAN and MX
      // come from the upper-cased copy. As a result, SSDP_ALL and UPNP_ROOT match only in lower
      // case.
      final String st = extractSearchTarget(req);
      // MAN must be ssdp:discover, quoted or not, in any case. Any other value ends the request
      // without a reply.
      if (!man.equals("\"SSDP:DISCOVER\"") &&
          !man.equals("SSDP:DISCOVER")) { //$NON-NLS-1$
        closeAll();
        return;
      }

      int timeOut = 0;
      try {
        // A negative or unparseable MX ends the request without a reply.
        timeOut = Integer.parseInt(mx);
        if (timeOut < 0) {
          closeAll();
          return;
        }
      } catch (final NumberFormatException nfe) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(
            0, "RequestParser.java", 168, "RequestParser", "runit",
            "A required MX is not parseable integer! Request: " + req, nfe);
        }
        closeAll();
        return;
      }

      waitRandomPeriod(timeOut);

      // second time is also getting the cache - the user could change it in
      // this period of time.
      final Cache cache_ = SSDPClient.cache;
      if (cache_ != null) {
        int j, h, i;
        if (st.equals(SSDP_ALL)) {
          final ExportedDevice[] root = cache_.getRootDevices();
          if (root != null && root.length > 0) {
            // Each matching message is sent twice on every interface.
            for (int z = 0; z < 2; z++) {
              for (i = 0; i < root.length; ++i) {
                for (h = 0; h < this.iface.length; h++) {
                  this.exportDevice(root[i], this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
                }
              }
            }
          }
        } else if (st.equals(UPNP_ROOT)) {
          final ExportedDevice[] root = cache_.getRootDevices();
          if (root != null && root.length > 0) {
            for (j = 0; j < 2; j++) {
              for (i = 0; i < root.length; ++i) {
                for (h = 0; h < this.iface.length; h++) {
                  this.expRootDevice(root[i], this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
                }
              }
            }
          }
        } else if (st.startsWith("uuid:")) {
          // The cache key is the whole target, including the "uuid:" prefix. Only the device
          // messages are sent, not its services.
          final String udn = st;
          final ExportedDevice ent = cache_.get(udn);
          if (ent != null) {
            for (j = 0; j < 2; j++) {
              for (h = 0; h < this.iface.length; h++) {
                expDevice(ent, this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
              }
            }
          }
        } else if (st.startsWith("urn:")) {
          // The last ':' splits the version from the type. For example
          // "urn:schemas-upnp-org:service:ContentDirectory:1" gives type
          // "urn:schemas-upnp-org:service:ContentDirectory" and version "1". If the tail is not an
          // integer, uniVer stays -1 and every version matches.
          final String uniType = st.substring(0, st.lastIndexOf(':'));
          int uniVer = -1;
          String uniVerS = "";
          try {
            uniVerS = st.substring(st.lastIndexOf(':') + 1);
            uniVer = Integer.parseInt(uniVerS);
          } catch (final Throwable t) {
            Logger.trace(
              2, "RequestParser.java", 219, "RequestParser", "runit",
              "The search target version cannot be collected.", t);
          }
          // Any target containing "service" goes to the service branch, even if it also contains
          // "device". Lookup is first by type without version, then by the full target. Versions
          // are compared as strings, so "01" does not match "1".
          if (st.indexOf("service") != -1) { //$NON-NLS-1$
            ExportedService[] servs = cache_.getServiceByType(uniType);
            if ((servs == null) ||
                (servs != null) &&
                (servs.length == 0)) {
              servs = cache_.getServiceByType(st);
            }
            if (servs != null && servs.length > 0) {
              for (j = 0; j < 2; j++) {
                for (i = 0; i < servs.length; ++i) {
                  if (uniVer >= 0 &&
                      !servs[i].getVersion().equals(uniVerS)) {
                    continue; // the valid version is in else...
                  } else {
                    for (h = 0; h < this.iface.length; h++) {
                      this.expService(servs[i], this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
                    }
                  }
                }
              }
            }
          } else if (st.indexOf("device") != -1) { //$NON-NLS-1$
            ExportedDevice[] devs = cache_.getDeviceByType(uniType);
            if ((devs == null) ||
                (devs != null) &&
                (devs.length == 0)) {
              devs = cache_.getDeviceByType(st);
            }
            if (devs != null && devs.length > 0) {
              for (j = 0; j < 2; j++) {
                for (i = 0; i < devs.length; ++i) {
                  if (uniVer >= 0 &&
                      !devs[i].getVersion().equals(uniVerS)) {
                    continue; // the valid version is in else...
                  } else {
                    for (h = 0; h < this.iface.length; h++) {
                      this.expDevice(devs[i], this.ds[h], this.destAddr[h], this.port[h], this.iface[h]);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    closeAll();
  }

  /**
   * The method sends root device, device and all its services. The embedded
   * devices are descending to service level too.
   *
   * @param device - the sending device.
   * @param ds - socket which to be used.
   * @param destAddr - destination address to which to send the data.
   * @param port - destination port to which to send the data.
   * @param iface - address of interface which will be used.
   */
  private void exportDevice(final ExportedDevice device, final DatagramSocket ds, final InetAddress destAddr, final int port, final InetAddress iface) {
    // Services and embedded devices are sent only if both the root and the device sends return
    // true. expRootDevice sends nothing for a non-root but still returns true, so recursion into
    // embedded devices sends only their device and service messages.
    if (this.expRootDevice(device, ds, destAddr, port, iface) &&
        this.expDevice(device, ds, destAddr, port, iface)) {
      final ExportedService[] servs = device.getServices();
      if (servs != null && servs.length > 0) {
        for (int s = 0; s < servs.length; s++) {
          this.expService(servs[s], ds, destAddr, port, iface);
        }
      }
      final ExportedDevice[] devs = device.getEmbeddedDevices();
      if (devs != null && devs.length > 0) {
        for (int i = 0; i < devs.length; i++) {
          exportDevice(devs[i], ds, destAddr, port, iface);
        }
      }
    }
  } // exportDevice

  /**
   * The method sends root device.
   *
   * @param device - the sending device.
   * @param ds - socket which to be used.
   * @param destAddr - destination address to which to send the data.
   * @param port - destination port to which to send the data.
   * @param iface - address of interface which will be used.
   * @return the true if the sending is done without error.
   */
  public boolean expRootDevice(final ExportedDevice device,
                               final DatagramSocket ds,
                               final InetAddress destAddr,
                               final int port,
                               InetAddress iface) {
    try {

      if (iface.getHostAddress().equals("0.0.0.0")) { //$NON-NLS-1$
        try {
          iface = Shared.netInterfaces[0];
        } catch (final Throwable t) {
          Logger.trace(
            1, "RequestParser.java", 300, "RequestParser", "expRootDevice",
            "Unexpected error",
            t); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      if (device.isRoot()) {
        // Notify with byebye gives a byebye, notify alone gives an alive, and otherwise an
        // M-SEARCH response is sent. The USN ends in "::upnp:rootdevice".
        final String message = (this.notify) ? (this.byebye) ? this.getNotifyByebyeMessage(device.getUDN(), UPNP_ROOT, destAddr,
                                                                                           "::" +
                                                                                           UPNP_ROOT) :
                               this.getNotifyAliveMessage(device, UPNP_ROOT, iface, destAddr,
                                                          "::" + UPNP_ROOT) :
                               this.getMSearchResponseMessage(device, UPNP_ROOT, iface,
                                                              "::" + UPNP_ROOT);
        silentSendDatagramPackage(destAddr, port, ds, message);
      }
      // Also true when nothing was sent for a non-root. silentSendDatagramPackage swallows
      // IOException, so false comes only from other failures, such as building the message.
      return true;
    } catch (final Throwable th) {
      Logger.trace(
        1, "RequestParser.java", 312, "RequestParser", "expRootDevice",
        "An error while sending a datagram package!",
        th);
      return false;
    }
  }

  /**
   * The method sends device and its services. The embedded devices cannot be
   * send with this method.
   *
   * @param device - the sending device.
   * @param ds - socket which to be used.
   * @param destAddr - destination address to which to send the data.
   * @param port - destination port to which to send the data.
   * @param iface - address of interface which will be used.
   * @return the true if the sending is done without error.
   */
  public boolean expDevice(final ExportedDevice device, final DatagramSocket ds, final InetAddress destAddr, final int port, InetAddress iface) {
    try {

      if (iface.getHostAddress().equals("0.0.0.0")) { //$NON-NLS-1$
        try {
          iface = Shared.netInterfaces[0];
        } catch (final Throwable t) {
          Logger.trace(
            1, "RequestParser.java", 329, "RequestParser", "expDevice",
            "Unexpected error",
            t); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      // Two messages per device: one whose NT/ST is the UDN with no USN suffix, and one for
      // type:version with USN "<UDN>::<type>:<version>".
      final String searchTargetTypeVersion = device.getDeviceType() + ':' + device.getVersion();
      final String usnSuffixTypeVersion = "::" + searchTargetTypeVersion;
      if (this.notify) {
        if (this.byebye) {
          silentSendDatagramPackage(
            destAddr, port, ds, this.getNotifyByebyeMessage(device.getUDN(), device.getUDN(), destAddr, ""));
          silentSendDatagramPackage(
            destAddr, port, ds, this.getNotifyByebyeMessage(device.getUDN(), searchTargetTypeVersion, destAddr, usnSuffixTypeVersion));
        } else {
          silentSendDatagramPackage(
            destAddr, port, ds, this.getNotifyAliveMessage(device, device.getUDN(), iface, destAddr, ""));
          silentSendDatagramPackage(
            destAddr, port, ds, this.getNotifyAliveMessage(device, searchTargetTypeVersion, iface, destAddr, usnSuffixTypeVersion));
        }
      } else {
        silentSendDatagramPackage(
          destAddr, port, ds, this.getMSearchResponseMessage(device, device.getUDN(), iface, ""));
        silentSendDatagramPackage(
          destAddr, port, ds, this.getMSearchResponseMessage(device, searchTargetTypeVersion, iface, usnSuffixTypeVersion));
      }
      return true;
    } catch (final Throwable th) {
      Logger.trace(
        1, "RequestParser.java", 357, "RequestParser", "expDevice",
        "An error while sending a datagram package!",
        th);
      return false;
    }
  }

  /**
   * The method sends service which belongs to some device.
   *
   * @param service - the sending service.
   * @param ds - socket which to be used.
   * @param destAddr - destination address to which to send the data.
   * @param port - destination port to which to send the data.
   * @param iface - address of interface which will be used.
   */
  public void expService(final ExportedService service, final DatagramSocket ds, final InetAddress destAddr, final int port, InetAddress iface) {
    // Unlike the device methods, this one has no catch. Failures other than send IOExceptions
    // propagate to the caller.
    if (iface.getHostAddress().equals("0.0.0.0")) { //$NON-NLS-1$
      try {
        iface = Shared.netInterfaces[0];
      } catch (final Throwable t) {
        Logger.trace(
          1, "RequestParser.java", 373, "RequestParser", "expService",
          "Unexpected error",
          t); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    final String searchTarget = service.getType() + ':' + service.getVersion();
    final String usnSuffix = "::" + searchTarget;
    final String message = (this.notify) ? (this.byebye) ? this.getNotifyByebyeMessage(service.getParentDevice().getUDN(),
                                                                                       searchTarget, destAddr, usnSuffix) :
                           this.getNotifyAliveMessage(service.getParentDevice(),
                                                      searchTarget, iface, destAddr,
                                                      usnSuffix) :
                           this.getMSearchResponseMessage(service.getParentDevice(),
                                                          searchTarget, iface,
                                                          usnSuffix);
    silentSendDatagramPackage(destAddr, port, ds, message);
  }

  /**
   * @param deviceUDN - the device UDN.
   * @param searchTarget - the notification type.
   * @param destAddress - the destination address.
   * @param usnSuffix - appended to the UDN in the USN header.
   * @return the byebye notification message.
   */
  private String getNotifyByebyeMessage(final String deviceUDN, final String searchTarget, final InetAddress destAddress, final String usnSuffix) {
    // A byebye carries no LOCATION, CACHE-CONTROL or server line, only NT, NTS, USN and the NLS
    // headers.
    final StringBuffer message = new StringBuffer();
    message.append(MNOTIFY);
    message.append("\r\n");
    message.append(getHost(destAddress));
    message.append("\r\n");
    message.append("NT: "); //$NON-NLS-1$
    message.append(searchTarget);
    message.append("\r\n");
    message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01"); //$NON-NLS-1$
    message.append("\r\n");
    message.append("01-NLS: "); //$NON-NLS-1$
    message.append(this.nlsUUID);
    message.append("\r\n");
    message.append("NTS: ssdp:byebye"); //$NON-NLS-1$
    message.append("\r\n");
    message.append("USN: "); //$NON-NLS-1$
    message.append(deviceUDN);
    message.append(usnSuffix);
    message.append("\r\n");
    message.append("\r\n");
    return message.toString();
  }

  /**
   * @param device - the advertised device.
   * @param searchTarget - the notification type.
   * @param localAddress - the local interface address.
   * @param destAddress - the destination address.
   * @param usnSuffix - appended to the UDN in the USN header.
   * @return the alive notification message.
   */
  private String getNotifyAliveMessage(final ExportedDevice device, final String searchTarget, final InetAddress localAddress, final InetAddress destAddress, final String usnSuffix) {
    final StringBuffer message = new StringBuffer();
    message.append(MNOTIFY);
    message.append("\r\n");
    message.append(getHost(destAddress));
    message.append("\r\n");
    message.append(CACHE_CONTROL);
    message.append(SSDPClient.maxAge);
    message.append("\r\n");
    message.append("LOCATION: "); //$NON-NLS-1$
    message.append(Shared.httpServer.getRoot(localAddress));
    message.append("description/");
    if (device.isRoot()) {
      message.append(device.getEncodedUDN());
    } else {
      // A non-root device points at the description of its parent device.
      message.append(device.getParentDevice().getEncodedUDN());
    }
    message.append("/DCPD.XML");
    message.append("\r\n");
    message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01"); //$NON-NLS-1$
    message.append("\r\n");
    message.append("01-NLS: "); //$NON-NLS-1$
    message.append(this.nlsUUID);
    message.append("\r\n");
    message.append("NT: "); //$NON-NLS-1$
    message.append(searchTarget);
    message.append("\r\n");
    message.append("NTS: ssdp:alive"); //$NON-NLS-1$
    message.append("\r\n");
    message.append(HttpServer.serverString);
    message.append("\r\n");
    message.append("USN: "); //$NON-NLS-1$
    message.append(device.getUDN());
    message.append(usnSuffix);
    message.append("\r\n");
    message.append("\r\n");
    return message.toString();
  }

  /**
   * @param device - the found device.
   * @param searchTarget - the search target.
   * @param localAddress - the local interface address.
   * @param usnSuffix - appended to the UDN in the USN header.
   * @return the message which will be send as a response to search request.
   */
  private String getMSearchResponseMessage(final ExportedDevice device, final String searchTarget, final InetAddress localAddress, final String usnSuffix) {
    final StringBuffer message = new StringBuffer();
    message.append(HttpServer.httpOK);
    // requestDate is fixed in setRequest. Every response to one request therefore carries the time
    // it was handed over, not the time it was sent after the random wait.
    message.append(requestDate);
    message.append("\r\n");
    message.append(CACHE_CONTROL);
    message.append(SSDPClient.maxAge);
    message.append("\r\n");
    message.append("EXT: "); //$NON-NLS-1$
    message.append("\r\n");
    message.append("LOCATION: "); //$NON-NLS-1$
    message.append(Shared.httpServer.getRoot(localAddress));
    message.append("description/");
    if (device.isRoot()) {
      message.append(device.getEncodedUDN());
    } else {
      message.append(device.getParentDevice().getEncodedUDN());
    }
    message.append("/DCPD.XML");
    message.append("\r\n");
    message.append("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01"); //$NON-NLS-1$
    message.append("\r\n");
    message.append("01-NLS: "); //$NON-NLS-1$
    // nlsUUID is set only in the notify branch, so search responses take the UUID from the root or
    // parent device instead.
    message.append((device.isRoot() ? device : device.getParentDevice()).getUUID());
    message.append("\r\n");
    message.append("ST: "); //$NON-NLS-1$
    message.append(searchTarget);
    message.append("\r\n");
    message.append("USN: "); //$NON-NLS-1$
    message.append(device.getUDN());
    message.append(usnSuffix);
    message.append("\r\n");
    message.append("\r\n");
    return message.toString();
  }

  RequestParser() {
  }

  /**
   * iface, destAddr and port are parallel arrays indexed together, so destAddr and port need at
   * least iface.length entries. One socket per interface is bound to an ephemeral port (0). If a
   * creation throws, the sockets already made stay in ds for clear() to close.
   */
  public void setRequest(final String req, final InetAddress[] iface, final InetAddress[] destAddr, final int[] port, final boolean byebye, final boolean notify, final boolean isInitialExport, final ObjectPool op, final String requestKey) throws Exception {
    this.iface = iface;
    this.byebye = byebye;
    this.notify = notify;
    this.isInitialExport = isInitialExport;
    this.req = req;
    this.destAddr = destAddr;
    this.port = port;
    this.requestKey = requestKey;
    this.requestDate = DateFormat.format(System.currentTimeMillis());
    // Entries after a failed creation remain null, which is why clear() checks each entry.
    this.ds = new DatagramSocket[iface.length];
    for (int i = 0; i < iface.length; i++) {
      this.ds[i] = Shared.nip.createDatagramSocket(iface[i], 0);
    }
  }

  /**
   * Closes any sockets still open and resets the fields for reuse from the pool.
   */
  void clear() {
    this.iface = null;
    this.byebye = false;
    this.notify = false;
    this.isInitialExport = false;
    this.req = null;
    this.destAddr = null;
    this.port = null;
    this.requestDate = null;
    if (ds != null) {
      for (int i = 0; i < ds.length; i++) {
        if (this.ds[i] != null) {
          this.ds[i].close();
        }
      }
    }
    ds = null;
  }

  /**
   * The header name is tried in all four casings of "ST". The leading CRLF keeps it from matching
   * inside the request line. An empty result matches no branch, so nothing is sent.
   */
  private static String extractSearchTarget(final String request) {
    String st = Shared.extractString(request, "\r\nST:", "\r\n"); //$NON-NLS-1$
    if (0 == st.length()) {
      st = Shared.extractString(request, "\r\nst:", "\r\n"); //$NON-NLS-1$
      if (0 == st.length()) {
        st = Shared.extractString(request, "\r\nSt:", "\r\n"); //$NON-NLS-1$
        if (0 == st.length()) {
          st = Shared.extractString(request, "\r\nsT:", "\r\n"); //$NON-NLS-1$
        }
      }
    }
    return st;
  }

  /**
   * MX is capped at 120 and values below 1 skip the wait. nextInt gives 0 to MX-1 seconds, and for
   * MX of 10 or less two seconds are taken off. So MX=3 yields -2..0 and never sleeps, and MX=10
   * yields -2..7 seconds. An interrupt ends the wait early without any log.
   */
  private static void waitRandomPeriod(int maxWaitTime) {
    if (maxWaitTime >= 1) {
      if (maxWaitTime > 120) {
        Logger.trace(
          3, "RequestParser.java", 610, "RequestParser", "waitRandomPeriod",
          "A required MX value is greater than 120. The maximum 120 will be used. MX: " +
          maxWaitTime);
        maxWaitTime = 120;
      }
      int newRand = RANDOM_GENERATOR.nextInt(maxWaitTime);
      if (maxWaitTime <= 10) {
        newRand -= 2; // reduce by 2 seconds
      }
      if (newRand > 0) {
        try {
          Thread.sleep(newRand * 1000);
        } catch (final InterruptedException ie) {
        }
      }
    } else {
      Logger.trace(
        2, "RequestParser.java", 629, "RequestParser", "waitRandomPeriod",
        "A required MX value is less than 1, will be skipped. MX: " +
        maxWaitTime, null);
    }
  }

  /**
   * Sends given data in supplied datagram socket on the given address and port.
   *
   * @param destAddr destination address for this package
   * @param port destination port for this package
   * @param ds datagram socket for send
   * @param data message for send to given destination address and port
   */
  private static void silentSendDatagramPackage(final InetAddress destAddr, final int port, final DatagramSocket ds,
                                                final String data) {
    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
      Logger.trace(
        0, "RequestParser.java", 638, "RequestParser", "silentSendDatagramPackage",
        "Sending datagram package to: " + destAddr + ':' + port + "; data: " + data, null);
    }
    try {
      // getBytes uses the platform default charset. A send IOException is logged and not thrown.
      ds.send(Shared.nip.createDatagramPacket(destAddr, port, data.getBytes()));
    } catch (final IOException ioe) {
      Logger.trace(
        2, "RequestParser.java", 643, "RequestParser", "silentSendDatagramPackage",
        "An error while sending datagram package on: " + destAddr + ':' + port + "; data: " + data,
        ioe);
    }
  }

}
