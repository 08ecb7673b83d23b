package com.zalnoren.mbs.impl.services.upnp.util;

/**
 * Helper methods for working with network addresses.
 */
public final class NetworkUtility {

  /** IPv6 address scope ID separator. */
  private static final char SCOPE_ID_SEPARATOR = '%';

  /** Hides the default constructor. */
  private NetworkUtility() {
  }


  /**
   * Removes the scope ID section of the given IPv6 host address string.
   * <p>
   * Note that this function also returns IPv4 host addresses and other string
   * representations passed as parameter.
   * 
   * @param hostAddress The host address to be processed.
   * @return The address without the scope ID section.
   */
  public static String removeAddressScopeId(String hostAddress) {
    // The last '%' starts the scope. "[fe80::1%eth0]" becomes "[fe80::1]" and "fe80::1%2" becomes
    // "fe80::1". hostAddress must not be null.
    int scopeIdSeparatorIndex = hostAddress.lastIndexOf(SCOPE_ID_SEPARATOR);
    if (-1 == scopeIdSeparatorIndex) {
      return hostAddress;
    }

    String cleanHostAddress = hostAddress.substring(0, scopeIdSeparatorIndex);
    if ('[' == cleanHostAddress.charAt(0)) {
      cleanHostAddress = new StringBuffer(cleanHostAddress).append(']').toString();
    }

    return cleanHostAddress;
  }
}
