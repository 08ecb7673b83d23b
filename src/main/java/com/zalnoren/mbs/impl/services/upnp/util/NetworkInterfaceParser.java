package com.zalnoren.mbs.impl.services.upnp.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This interface provides a set of low level network operations needed by the driver.
 */
public interface NetworkInterfaceParser {

  /**
   * Get a host address that can be used to reference the specified IP address in URLs.
   * 
   * @param inetAddress An address that can be used in URLs.
   * @return The specified string if it is a string representation of IPv4 address. The specified string
   *                    in brackets if it is a string representation of IPv6 address or hostname.  The null
   *                    if parameter is null.
   */
  public abstract String getUrlHostAddress(InetAddress inetAddress);

  /**
   * @return The list of network interfaces that should be examined
   *                    for appropriate addresses of the driver listeners  
   */
  public abstract InetAddress[] getInterfaces() throws UnknownHostException, 
    SocketException, IOException;

  /**
   * @return The list of network interfaces on which it is appropriate
   *                    to start driver multicast listener 
   */
  public abstract InetAddress[] getMulticastAddresses(InetAddress[] ifaces)
      throws UnknownHostException, IOException;

  /**
   * Is the specified inetAddress an IPv6 address.
   * 
   * @param inetAddress The address that is checked.
   * @return True if the specified address is IPv6 address. False otherwise.
   */
  public abstract boolean isIPv6Address(InetAddress inetAddress);

  /**
   * Creates function specific multicast socket.
   * 
   * @param interf The network interface in which the multicast channel will be opened.
   * @param port The port in which the multicast socket will be opened.
   * @param group The multicast group address.
   * @param groupPort The port of the multicast group address.
   * @return An instance of function specific multicast socket.
   */
  public abstract MulticastSocket createMulticastSocket(InetAddress interf, 
    int port, InetAddress group, int groupPort)
    throws UnknownHostException, SocketException,
    IOException;

  /**
   * Creates function specific datagram socket.
   */
  public abstract DatagramSocket createDatagramSocket(InetAddress address, int port) throws IOException;

  /**
   * Creates a datagram packet.
   * 
   * @param address
   * @param port
   * @param data
   * @return The created packet
   */
  public abstract DatagramPacket createDatagramPacket(InetAddress address,
      int port, byte[] data);

  /**
   * Creates a socket.
   * 
   * @param targetAddress
   * @param localAddress
   * @param targetPort
   * @param localPort
   * @return The created socket
   * @throws UnknownHostException
   * @throws SocketException
   * @throws IOException
   */
  public abstract Socket createSocket(InetAddress targetAddress, InetAddress localAddress, 
    int targetPort, int localPort) throws UnknownHostException, SocketException,
    IOException;

  /**
   * 
   * @param port
   * @return Created server socket bounded to the given port
   * @throws UnknownHostException
   * @throws SocketException
   * @throws IOException
   */
  public abstract ServerSocket createServerSocket(int port)
      throws UnknownHostException, SocketException, IOException;

  /**
   * A flag showing that multiple network interfaces are not allowed by the driver. <br>
   * If true, only one network interface (the first one found) will be used.
   * If false, several network interfaces might be used.
   * 
   * <pre>
   * The implementation of this property should ultimately return always the same value.
   * It is used by the driver to make decisions based on this value.
   * If some dynamical logic is used to generate the value, then it should be provided a value the way 
   * it first was asked. 
   * </pre>
   * 
   * 
   * @return A flag showing that multiple network interfaces are not allowed by the driver.
   */
  public abstract boolean isMultipleIntefaceDisabled(); 

}
