package com.zalnoren.mbs.impl.services.upnp.util.http;

/**
 * Interface that modules should implement in order to process requests.
 */
public interface UPnPHttpCommandHandler {
  /**
   * Parses a request received in the given session.
   * @param httpSession - the http session.
   */
  void parseRequest(HttpSession httpSession);
}
