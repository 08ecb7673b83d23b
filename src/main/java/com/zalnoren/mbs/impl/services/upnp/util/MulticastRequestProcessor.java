package com.zalnoren.mbs.impl.services.upnp.util;

import java.net.InetAddress;

/**
 * Processes the SSDP requests received on the multicast sockets.
 */
public interface MulticastRequestProcessor {
  /**
   * @param req - the request.
   * @param iface - the interface it was received on.
   * @param target - the address of the sender.
   * @param port - the port of the sender.
   */
  void parse(String req, InetAddress iface, InetAddress target, int port);
}
