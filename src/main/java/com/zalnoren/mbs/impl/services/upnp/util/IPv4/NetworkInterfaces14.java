package com.zalnoren.mbs.impl.services.upnp.util.IPv4;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class is an improved version of the NetworkInterfaces class, which uses the API
 * added with 1.4 version of JVM. The key feature of this class is that it can operate
 * with both swithced and multicast capable networks. 
 * 
 */
public final class NetworkInterfaces14 extends NetworkInterfaces {
    // debug index used for this class
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.IPv4.NetworkInterfaces14");
    
    // this constant is used so as to avoid heap fluctuations
    private static final InetAddress[] EMPTY_INET_ADDRESS_ARRAY = new InetAddress[0];

    /**
     * This method is expected to create and bind new socket accroding to the passed parameters.
     * It should return connected socket.
     * @param targetAddress InetAdress the servers address, where to connect.
     * @param localAddress InetAddress the address of the local interface to bind to. The bind operation
     * is omitted (and in result, the default one is used) when the jvm does not support
     * binding to explicit interfaces.
     * @param targetPort int the port of the remote host
     * @param localPort int not used; the socket is bound to an ephemeral local port
     * @return java.net.Socket the newly created socket
     * @throws IOException
    */
    public Socket createSocket(InetAddress targetAddress, InetAddress localAddress, int targetPort, int localPort) throws IOException {
        // the socket is created unbound so that binding to the local
        // interface can be omitted or retried on the default interface
        // before connecting

        Socket socket = new Socket();
        try {
            try {
                // localPort is ignored: port 0 gives an ephemeral port. With isWinNT4, or after a
                // BindException on the given address, binding null takes an ephemeral port on the
                // wildcard address.
                socket.bind(isWinNT4 ? null : new InetSocketAddress(localAddress, 0));
        
            } catch (BindException be) {
                // could not bind to interface but we 
                // can try to bind to *any*
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0,"NetworkInterfaces14.java",32,"NetworkInterfaces14","createSocket","Unable to bind socket to: " + localAddress + ". Trying the default (0.0.0.0) interface",be);
                }
                socket.bind(null);
            }
            
            // The same timeout bounds the connect and later reads; a value of 0 means waiting
            // without limit.
            socket.connect(new InetSocketAddress(targetAddress, targetPort), UPnPConstants.propertyValSocketTimeout);
            
            socket.setSoTimeout(UPnPConstants.propertyValSocketTimeout);
            return socket;
            
        } catch (IOException ioe) {
            // Any IOException, a connect timeout included, closes the socket before rethrowing, so
            // the caller never gets a half set up socket.
            try {
                socket.close();
            } catch (IOException ignore) {
                // Ignore
            }
            throw ioe;
        }
    }

    protected InetAddress[] getAllInetAddresses() throws IOException {
        // Addresses of every interface are collected, loopback and IPv6 included; getInterfaces
        // trims them. Null or no addresses both yield the shared empty array, and getInterfaces
        // then returns at most 127.0.0.1.
        Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
        
        if (null == netInterfaces)
            // no network interfaces are available
            return EMPTY_INET_ADDRESS_ARRAY;
            
        // Collect the addresses of all network interfaces
        List inetAddresses = new ArrayList();
        while (netInterfaces.hasMoreElements()) {
            Enumeration netAddresses = ((NetworkInterface)netInterfaces.nextElement()).getInetAddresses();
            while (netAddresses.hasMoreElements())
                inetAddresses.add(netAddresses.nextElement());
        }
        
        int inetAddressCount = inetAddresses.size();
        if (0 == inetAddressCount)
            return EMPTY_INET_ADDRESS_ARRAY;
            
        return (InetAddress[]) inetAddresses.toArray(new InetAddress[inetAddressCount]);
    }
    
    protected InetAddress[] getBindInterfaceInetAddresses() throws IOException {
        // Null means no interfaces are configured and discovery runs instead. An unknown name
        // fails the whole call rather than being skipped, and a name listed twice contributes its
        // addresses twice.
        String[] interfaceNames = Shared.bindInterfaces;
        if (null == interfaceNames)
            return null;        

        List inetAddresses = new ArrayList(interfaceNames.length);
        for (int i = 0;i<interfaceNames.length;i++) {
            
            NetworkInterface currentNetInterface = NetworkInterface.getByName(interfaceNames[i]);
            if (null == currentNetInterface)
                throw new IOException("The network interface cannot be found: " + interfaceNames[i]);
            
            Enumeration interfaceAddresses = currentNetInterface.getInetAddresses();
            while (interfaceAddresses.hasMoreElements()) {
                InetAddress currentInetAddress = (InetAddress)interfaceAddresses.nextElement();
                if (!isIPv6Address(currentInetAddress))
                    inetAddresses.add(currentInetAddress);
            }
        }
        
        // An empty name list, or interfaces with only IPv6 addresses, end here in an exception
        // instead of an empty result.
        if (inetAddresses.isEmpty())
            throw new IOException("No network addresses can be collected for the configured interfaces.");
            
        return (InetAddress[])inetAddresses.toArray(new InetAddress[inetAddresses.size()]);
    }
}
