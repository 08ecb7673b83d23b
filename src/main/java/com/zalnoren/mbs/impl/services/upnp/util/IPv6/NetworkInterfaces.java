/*
 * Lists the local addresses usable for UPnP traffic and provides the sockets and multicast groups
 * used on them. getInterfaces keeps each address on an up interface that a server socket can bind
 * to and that passes the scope filters. It also records, in a shared map, which NetworkInterface
 * each address came from. createMulticastSocket reads that map and falls back to a direct lookup
 * when getInterfaces has not run or the address is not in it. getMulticastAddresses picks a group
 * per address and stores the literal text of each IPv6 group, which getUrlHostAddress then prints
 * in brackets.
 */
package com.zalnoren.mbs.impl.services.upnp.util.IPv6;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkInterfaceParser;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkUtility;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class NetworkInterfaces implements 
		NetworkInterfaceParser {

	private static int ___dbgindex = Logger.addDebugProperty(
													"mbs.upnp.debug.IPv6.NetworkInterfaces");
											
	/**
	 * NetworkInterface.isUp found by reflection, or null when the method does not exist, in which
	 * case isUp reports every interface as up.
	 */
	private static Method netInterfaceMethodIsUp;
	private static final String NO_IPV4 = "mbs.upnp.no_IPv4";
	private static final String ENABLE_SITE_LOCAL = "mbs.upnp.enable_site_local_operations";

	/**
	 * Rebuilt on every getInterfaces call and null before the first one, so readers must handle
	 * null.
	 */
	private Hashtable addressToNetInterface;
	/**
	 * Maps each IPv6 group address to the exact string it was parsed from; only
	 * getMulticastAddresses writes it.
	 */
	private Hashtable multicastInetAddresToName = new Hashtable(3, 1.0f);

	static {
		try {
			netInterfaceMethodIsUp = NetworkInterface.class.
							getDeclaredMethod("isUp", null);
		} catch (NoSuchMethodException nsme) {
			netInterfaceMethodIsUp = null;
		} catch (Throwable t) {
			// Failures other than a missing method are only logged and leave the field null, so
			// interfaces are then treated as up.
			Logger.trace(
					1,
					"NetworkInterfaces.java",
					51,
					"NetworkInterfaces",
					"static initialization block",
					"The network interface API cannot be discovered.",
					t);
		}
	}

	public NetworkInterfaces() {
		super();
	}

	public boolean isMultipleIntefaceDisabled() {
		return false;
	}

	public InetAddress[] getInterfaces() throws UnknownHostException,
			SocketException {
		Enumeration en = NetworkInterface.getNetworkInterfaces();

		List ifaces = new ArrayList(4);
		while (en.hasMoreElements()) {
			NetworkInterface currentNetInterface = (NetworkInterface)en.nextElement();
			if (isUp(currentNetInterface)) {
				ifaces.add(currentNetInterface);
			}
		}

		// Replaced, not cleared, so addresses from an earlier call do not linger in the map.
		addressToNetInterface = new Hashtable(ifaces.size(), 0.8f);
		List ipaddrs = new ArrayList(16);
		boolean int_have_link;
		boolean noipv4 = PropertiesAccess.getBoolean(NO_IPV4);
		for (int i = 0, size = ifaces.size(); i < size; i++) {
			NetworkInterface ni = (NetworkInterface)ifaces.get(i);
			Enumeration ipen = ni.getInetAddresses();
			// Reset for each interface so that only the first link-local address of each interface
			// is accepted.
			int_have_link = false;
			while (ipen.hasMoreElements()) {
				InetAddress ad = (InetAddress) ipen.nextElement();
				// check that a socket can be bound on this address
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "NetworkInterfaces.java", 88, "NetworkInterfaces", "getInterfaces",
							("check " + ad), null);
				}
				ServerSocket ss = null;
				try {
					ss = new ServerSocket();
					// Port 0 lets the system choose any free port, so the bind only tests whether
					// the address itself is usable; a socket whose bind fails is closed and its
					// address skipped.
					ss.bind(new InetSocketAddress(ad,
							0));
				} catch (IOException e) {
					if (null != ss) {
						try {
							ss.close();
						} catch (IOException ioe) {

						}
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
							Logger.trace(0, "NetworkInterfaces.java", 102, "NetworkInterfaces",
									"getInterfaces", "NetworkInterfaces::getInterfaces - failed!", e);
						}
						continue;
					}
				}
				if (null != ss) {
					try {
						ss.close();
					} catch (IOException ioe) {
					}
				}
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "NetworkInterfaces.java", 110, "NetworkInterfaces", "getInterfaces",
							"passed!", null);
				}

				// With no IPv4 wanted, only IPv6 addresses that are not IPv4-compatible pass, plus
				// loopback ones when localhost operations are enabled; the same three scope rules
				// are then applied.
				if (noipv4) {
					if ((ad instanceof Inet6Address)
							&& (!((Inet6Address) ad).isIPv4CompatibleAddress()
							|| (((Inet6Address)ad).isLoopbackAddress() && Shared.enableLocalhostOperations))) {
						// Example: an interface with two link-local IPv6 addresses keeps the
						// first; the second fails every branch below and is dropped.
						if (!int_have_link && ad.isLinkLocalAddress()) {
							int_have_link = true;
							ipaddrs.add(ad);
							addressToNetInterface.put(ad, ni);
						} else if (!ad.isLinkLocalAddress()
								&& !ad.isSiteLocalAddress()) {
							ipaddrs.add(ad);
							addressToNetInterface.put(ad, ni);
						} else if (PropertiesAccess.getBoolean(ENABLE_SITE_LOCAL)
								&& ad.isSiteLocalAddress()) {
							ipaddrs.add(ad);
							addressToNetInterface.put(ad, ni);
						}
					}
				} else {
					// Same scope rules as above, but a final branch also keeps any IPv4 address
					// the first three rejected, such as a site-local IPv4 address when site-local
					// operations are off.
					if (!int_have_link && ad.isLinkLocalAddress()) {
						int_have_link = true;
						ipaddrs.add(ad);
						addressToNetInterface.put(ad, ni);
					} else if (!ad.isLinkLocalAddress()
							&& !ad.isSiteLocalAddress()) {
						ipaddrs.add(ad);
						addressToNetInterface.put(ad, ni);
					} else if (PropertiesAccess.getBoolean(ENABLE_SITE_LOCAL)
							&& ad.isSiteLocalAddress()) {
						ipaddrs.add(ad);
						addressToNetInterface.put(ad, ni);
					} else if (ad instanceof Inet4Address) {
						ipaddrs.add(ad);
						addressToNetInterface.put(ad, ni);
					}
				}
			}
		}
		return (InetAddress[]) ipaddrs.toArray(new InetAddress[ipaddrs.size()]);
	}

	public InetAddress[] getMulticastAddresses(InetAddress[] ifaces) throws
			UnknownHostException {
		// Entry i of the result is the group for entry i of ifaces.
		InetAddress[] mcs = new InetAddress[ifaces.length];

		for (int i = 0; i < mcs.length; i++) {
			if (ifaces[i] instanceof Inet6Address) {
				// Link-local is tested before loopback, so ::1, which is not link-local, reaches
				// the FF01::C branch.
				if (ifaces[i].isLinkLocalAddress()) {
					mcs[i] = InetAddress.getByName("FF02::C");
					// Storing the literal lets getUrlHostAddress print "FF02::C" instead of the
					// expanded form getHostAddress would give.
					multicastInetAddresToName.put(mcs[i],
							"FF02::C");
				} else if (ifaces[i].isSiteLocalAddress()) {
					mcs[i] = InetAddress.getByName("FF05::C");
					multicastInetAddresToName.put(mcs[i],
							"FF05::C");
				} else if (ifaces[i].isLoopbackAddress()) {
					mcs[i] = InetAddress.getByName("FF01::C");
					multicastInetAddresToName.put(mcs[i],
							 "FF01::C");
				} else if (((Inet6Address) ifaces[i]).isIPv4CompatibleAddress()) {
					mcs[i] = InetAddress.getByName("239.255.255.250");
				} else {
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
						Logger.trace(0, "NetworkInterfaces.java", 174, "NetworkInterfaces",
								"getMulticastAddresses", "Will use default channel: 239.255.255.250", null);
					}
					mcs[i] = InetAddress.getByName("239.255.255.250");
				}
			} else {
				// Every IPv4 address uses the same IPv4 group regardless of scope.
				mcs[i] = InetAddress.getByName("239.255.255.250");
			}
		}
		return mcs;
	}

	public boolean isIPv6Address(InetAddress ad) {
		return ad instanceof Inet6Address;
	}

	public MulticastSocket createMulticastSocket(InetAddress iface,
			int port, InetAddress group, int groupPort) throws IOException {
		MulticastSocket ms = null; 
		NetworkInterface ni = null;
		// The map is null until getInterfaces has run.
		if (null != addressToNetInterface) {
			ni = (NetworkInterface) addressToNetInterface.get(iface);
			}
		if (null == ni) {	
			ni = NetworkInterface.getByInetAddress(iface);
		}
		try 
		{
			// With a known interface the socket binds the port on the wildcard address and both
			// sending and group membership are tied to that interface.
			if (ni != null) {
				ms = new MulticastSocket(port);
				ms.setNetworkInterface(ni);		
				ms.setInterface(iface);
				ms.joinGroup(new InetSocketAddress(group, groupPort), ni);
			}
			else {	        			
				// Without one, the socket is bound to iface itself and the group is joined on the
				// default interface.
				ms = new MulticastSocket(
					new InetSocketAddress(iface, port));
				ms.joinGroup(group);
			}
			return ms;
		}
		catch(IOException ioe) 
		{
			// Closing before rethrowing keeps a half-configured socket from staying open.
			if (null != ms) {
				ms.close();
			}
			throw ioe;
		}
	}

	public DatagramSocket createDatagramSocket(InetAddress iface, int port)
	throws IOException {
		DatagramSocket datagramSocket;
		// A MulticastSocket is needed only to set the TTL; with the property at -1 or below a
		// plain DatagramSocket is used.
		if (UPnPConstants.propertyValTTL > -1) {
			MulticastSocket mSocket = new MulticastSocket(
					new InetSocketAddress(iface, port));
			try {
				mSocket.setTimeToLive(UPnPConstants.propertyValTTL);
			} catch (IOException | RuntimeException e) {
				mSocket.close();
				throw e;
			}
			datagramSocket = mSocket;
		} else { 
			datagramSocket = new DatagramSocket(
					new InetSocketAddress(iface, port));
		}
		try {
			datagramSocket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
		} catch (SocketException se) {
			// Closed so that a failed timeout setting does not leave the bound port taken.
			datagramSocket.close();
			throw se;
		}
		return datagramSocket;
	}

	public DatagramPacket createDatagramPacket(InetAddress target, int port,
			byte[] data) {
		return new DatagramPacket(data, 0, data.length, target, port);
	}

	public Socket createSocket(InetAddress targetHost, InetAddress iface, int targetPort, 
			int localPort) throws IOException{        		
		Socket s = new Socket();
		try {            			
			// Binding to iface with an ephemeral port makes the connection leave from the chosen
			// interface.
			s.bind(new InetSocketAddress(iface, 0));
			// The scope id is stripped from the target's text form before connecting; the same
			// timeout limits both the connect and later reads.
			s.connect(new InetSocketAddress(NetworkUtility.removeAddressScopeId(targetHost.getHostAddress()),targetPort),
					UPnPConstants.propertyValSocketTimeout);
			s.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
			return s;
		}
		catch(IOException ioe) 
		{
			try {
				s.close();
			} catch (IOException ioe2){
			}
			throw ioe;
		}
	}

	public ServerSocket createServerSocket(int localPort) throws IOException {
		// 50 is the listen backlog; the socket accepts on all local addresses.
		return new ServerSocket(localPort, 50);
	}

	public String getUrlHostAddress(InetAddress host) {
		if (!isIPv6Address(host)) {
			return host.getHostAddress();
		} else {
			// Example: the group created from "FF05::C" yields "[FF05::C]"; any other IPv6 address
			// uses its text without scope id, still bracketed as a URL host requires.
			String hostAddress = (String) multicastInetAddresToName.get(host);
			if (null == hostAddress) {
				hostAddress = NetworkUtility.removeAddressScopeId(host.
						getHostAddress());
			}
			return  new StringBuffer().
					append('[').
					append(hostAddress).
					append(']').toString();
		}
	}

	/**
	 * Returns false and logs when the reflective call fails, so that interface is left out of
	 * getInterfaces.
	 */
	private static boolean isUp(NetworkInterface netInterface) {
		if (null == netInterfaceMethodIsUp) {
			return true;
		}
		try {
			return ((Boolean)netInterfaceMethodIsUp.invoke(netInterface, null)).booleanValue();
		} catch (Exception e) {
			Logger.trace(1, "NetworkInterfaces.java", 283, "NetworkInterfaces", "isUp",
					("An error while checking the running state of: " + netInterface.getName()), e);
			return false;
		}
	}

}
