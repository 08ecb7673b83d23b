package com.zalnoren.mbs.impl.services.upnp.util.IPv4;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkInterfaceParser;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a WinNT4 compatible class. This means it does not take
 * the latest JVM network API into account. This way IPv6 support is completely 
 * eliminated.
 * This class is expected to represent backward compatible class, that handles 
 * the network interface logic for such environments.
 */
public class NetworkInterfaces implements NetworkInterfaceParser {
    // debug index used for this class
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.IPv4.NetworkInterfaces");

    // Various constructor variables
    protected boolean isWinNT4 = false;

    /**
     * Reports true after getInterfaces found multiple interfaces disabled or the multicast probe
     * failed, and also after createMulticastSocket failed to set an interface. It reads the same
     * flag the socket factories use to skip interface binding.
     */
    public boolean isMultipleIntefaceDisabled () {
        return isWinNT4;
    }

    /**
     * Returns the IPv4 interface addresses to operate on. While doing so it
     * detects whether the jvm supports binding to explicit interfaces
     * (WinNT4 type of interfaces do not).
     * @return the explicitly bound interface addresses if configured,
     * otherwise the found IPv4 addresses.
     */
    public InetAddress[] getInterfaces() throws IOException {
        // Determines if bindInterfaces have been specified
        isWinNT4 = Shared.disableMultipleInterfaces;
        // Explicitly configured addresses are returned untouched: no probe runs and no loopback or
        // IPv6 trimming applies. This class always gets null here, so it always falls through to
        // discovery.
        InetAddress[] interfaceAddresses = getBindInterfaceInetAddresses();
        if (null != interfaceAddresses)
            return interfaceAddresses;

        // Determine if the jvm supports the WinNT4 functionality or not.
        // If multiple interfaces are disabled we do not test for interfaces
        boolean defaultLocalFound = false; // we want to count the default once, if found
        isWinNT4 = Shared.disableMultipleInterfaces;
        if (!Shared.disableMultipleInterfaces) {
            MulticastSocket ms = null;
            try {
                // Probe: any exception from binding the multicast port, selecting the loopback
                // interface or joining the group marks the jvm as unable to bind to explicit
                // interfaces.
                ms = new MulticastSocket(Shared.multicastPort);
                ms.setInterface(InetAddress.getByName("localhost"));
                ms.joinGroup(InetAddress.getByName("239.255.255.250"));
                ms.close();
            } catch (Exception e) {
                // jvm does not support multiple interfaces
                isWinNT4 = true;
                if (ms != null) {
                    ms.close();
                }
            }
        }
        // Retrieve the various interfaces        
        InetAddress[] all = null;
        if (isWinNT4 || Shared.disableMultipleInterfaces) {
            all = new InetAddress[1];
            all [0] = InetAddress.getLocalHost();
        } else {            
            InetAddress[] others = getAllInetAddresses();
            if (Shared.enableLocalhostOperations) {
                // Add the localhosts as well
                InetAddress[] localhosts = InetAddress.getAllByName("localhost");
                all = new InetAddress[localhosts.length + others.length];
                System.arraycopy(localhosts,0,all,0,localhosts.length);
                // Add the others to the array
                int size = localhosts.length;
                for (int i = size;i<all.length; i++) {
                    all [i] = others [i-size];
                }
            } else {
                all = others;
            }

            if (Logger.DEBUG) {
                // Dump the found interfaces
                StringBuffer dumpMessage = new StringBuffer();
                for (int i = 0;i<all.length;i++) {
                    dumpMessage.append("found network interface on:\t");
                       dumpMessage.append(all[i]);
                       dumpMessage.append("\r\n");
                }
                
                // Dump message
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0,"NetworkInterfaces.java",91,"NetworkInterfaces","getInterfaces",dumpMessage.toString(),null);
                }
            }
        }
            
        //trim the addresses
        List toReturn = new ArrayList(all.length);
        for (int i = 0;i<all.length; i++) {
            if (all [i].getHostAddress().equals("127.0.0.1")) {
                if (!defaultLocalFound && Shared.enableLocalhostOperations) {
                    defaultLocalFound = true;
                    toReturn.add(all [i]);
                }
            } else if (all [i].getClass().getName().indexOf("Inet6Address") == -1) {// support for IPv4
                toReturn.add(all [i]);
            }
        }
        
        // If localhost operations are enabled, the loopback (127.0.0.1)
        // is always returned, even if it was not among the found addresses
        if (!defaultLocalFound && Shared.enableLocalhostOperations) {
            // Appended last, so it trails the discovered addresses in the result.
            toReturn.add(InetAddress.getByName("127.0.0.1"));
        }

        return (InetAddress[]) toReturn.toArray(new InetAddress [toReturn.size()]);
    }

    /**
     * Returns one group address per interface so both arrays can be walked by the same index;
     * every entry is the same SSDP group.
     */
    public InetAddress[] getMulticastAddresses(InetAddress[] ifaces) throws UnknownHostException{
        // WinNT does not support multiple networks (not even on one)
        // so we only have one multicast address
        InetAddress[] mcs = new InetAddress[ifaces.length];
        for (int i = 0;i<mcs.length;i++)
            mcs [i] = InetAddress.getByName("239.255.255.250");
        return mcs;
    }

    public boolean isIPv6Address(InetAddress ad) {
        // detect IPv6 addresses by their class name
        return ad.getClass().getName().indexOf("Inet6Address") != -1;
    }

    public MulticastSocket createMulticastSocket(InetAddress iface, int port,
            InetAddress group, int groupPort) throws IOException {
        // The socket is bound to the port on all interfaces; iface only selects the outgoing
        // multicast interface. A failure to select it is swallowed and sets isWinNT4, which from
        // then on makes every socket factory of this instance skip interface binding. A failed
        // join closes the socket so it does not keep holding the port.
        MulticastSocket ms = new MulticastSocket(port);

        // Multicast socket interfaces will be 0.0.0.0 only
        // in the case of WinNT4 nodes and JVMs not supporting
        // the explicit interface binding API
        try {
            if (!isWinNT4) {
                ms.setInterface(iface);
            }
        } catch (Throwable th) {
            // could not set the interface, most probably
            // running on WinNT
            isWinNT4 = true;
        }
        
        try {
            ms.joinGroup(group);
            return ms;
        } catch (IOException ioe) {
            ms.close();
            throw ioe;
        }
    }

    public DatagramSocket createDatagramSocket(InetAddress iface, int port) throws IOException {
        DatagramSocket datagramSocket;
        // A TTL above -1 needs a MulticastSocket, the only datagram socket here that can set it.
        // Its port is bound on all interfaces and iface only picks the outgoing multicast
        // interface. Any failure closes it before rethrowing.
        if (UPnPConstants.propertyValTTL > -1) {
            // Try to set the TTL explicitly
            MulticastSocket mSocket = new MulticastSocket(port);
            try {
                if (!isWinNT4) {
                    mSocket.setInterface(iface);
                }

                mSocket.setTimeToLive(UPnPConstants.propertyValTTL);
            } catch (IOException | RuntimeException e) {
                mSocket.close();
                throw e;
            }
            datagramSocket = mSocket;
        } else {
            if (isWinNT4) {
                datagramSocket = new DatagramSocket(port);
            } else {
                datagramSocket = new DatagramSocket(port,iface);
            }
        }

        try {
            // If the timeout cannot be set the socket is closed, so a failed call never leaves a
            // bound port behind.
            datagramSocket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
            return datagramSocket;
        } catch (SocketException se) {
            datagramSocket.close();
            throw se;
        }
    }

    public DatagramPacket createDatagramPacket(InetAddress target,int port, byte[] data) {
        DatagramPacket dp = new DatagramPacket(data, data.length);
        // setPort rejects values outside 0 to 65535 with IllegalArgumentException.
        dp.setAddress(target);
        dp.setPort(port);
        return dp;
    }

    public java.net.Socket createSocket(InetAddress targetHost, InetAddress iface, int targetPort, int localPort) throws IOException {
        // Create the socket. If the jvm supports binding to interfaces
        // we try to bind to the given one. If binding fails we try
        // to connect without setting it
        java.net.Socket socket;
        if (isWinNT4) {
            // The constructor binds and connects in one step and waits without a time limit; the
            // read timeout applies only afterwards. Only a BindException triggers the retry on the
            // wildcard address, other connect errors propagate.
            socket = new java.net.Socket(targetHost, targetPort,null,localPort);
        } else {
            try {
                socket = new java.net.Socket(targetHost, targetPort,iface,localPort);
            } catch (java.net.BindException be) {
                // could not bind to interface but we 
                // can try to bind to *any*
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0,"NetworkInterfaces.java",183,"NetworkInterfaces","createSocket","Unable to bind socket to: " + iface + ". Trying the default (0.0.0.0) interface",be);
                }
                socket = new java.net.Socket(targetHost, targetPort,null,localPort);
            }
        }

        try {
            socket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
            return socket;
        } catch (java.net.SocketException se) {
            // Closing on failure keeps the connected socket from leaking; a close error is dropped
            // so the original exception is the one thrown.
            try {
                socket.close();
            } catch (IOException ioe) {
                // Ignore
            }
            throw se;
        }
    }

    /**
     * Bound on all interfaces with a backlog of 50 pending connections.
     */
    public ServerSocket createServerSocket(int localPort) throws IOException {
        // Create the ServerSocket
        return new ServerSocket(localPort,50);
    }

    public String getUrlHostAddress (InetAddress host) {
        // NOTE: in the case of IPv6 addresses this method will most probably need more overhead.
        return host.getHostAddress();
    }
    
    //
    // helper methods
    //

    /**
     * Returns the explicitly set bindInterfaces.
     * @return The InetAddress[] of explicitly set bindInterfaces or <code>null</code>
     */
    protected InetAddress[] getBindInterfaceInetAddresses() throws IOException {
        // Null tells getInterfaces that no interfaces are configured and discovery must run.
        return null;
    }
    
    protected InetAddress[] getAllInetAddresses() throws IOException {
        // Relies on name resolution of the local host name, so the result may include loopback or
        // IPv6 addresses; getInterfaces filters them.
        return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
    }
}
