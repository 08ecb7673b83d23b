package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.RequestSinck;
import com.zalnoren.mbs.impl.services.upnp.cp.Statics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Filter;

/**
 * Handles datagram packets received on a multicast socket.
 * It can both process requests and responses. 
 * <p>
 * An instance of this class is associated with a multicast socket 
 * and runs on a separate thread.  
 * </p>
 * <p>
 * To stop the listener, use the <tt>terminate</tt> method.
 * </p>
 */
public class MSocketServer extends Thread {
  /**
   * Registered when the class loads, so the name is included in the debug configuration.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.MSocketServer");
  
  private static final String NAME_PREFIX = new StringBuffer()
  .append("[UPnPDriver] - ")
  .append("UPnP Channel Listener on ").toString();
  
  private MulticastSocket multicastSocket;       
  
  /**
   * Reused for every packet and touched only by this listener's thread.
   */
  private Dictionary clientProps = new Hashtable(1, 1);

  private final InetAddress localInterface;
  
  /** Set when the listener is to stop. */
  private volatile boolean terminated = false;
  /**
   * Cleared only when run() leaves its loop. waitFor() polls it.
   */
  private volatile boolean running = true;
  
  /**
   * Creates a new listener.
   * 
   * @param multicastSocket - an instance of the MulticastSocket class
   * @param localInterface - the local interface the socket is bound to
   */
  public MSocketServer(MulticastSocket multicastSocket, InetAddress localInterface) {    
    this.setPriority(NORM_PRIORITY + 1);
    this.multicastSocket = multicastSocket;
    this.localInterface = localInterface;         

    try {
      this.setName(NAME_PREFIX.concat(String.valueOf(this.localInterface)));
      // With the timeout set, receive() returns now and then and the loop can see terminated. If
      // it cannot be set, closing the socket in terminate() still ends receive().
      this.multicastSocket.setSoTimeout(UPnPConstants.propertyValServerSocketTimeout);
    } catch (SocketException se) {
    } 
  }
  
  /**
   * Listens for requests and processes them.
   */
  public void run() {        
    int pSize = 1024;
    byte[] buff = new byte[pSize];
            
    while (!this.terminated) {
      DatagramPacket dp = Shared.nip.createDatagramPacket(null, 0, buff); 
      
      try {
        this.multicastSocket.receive(dp);
      } catch (IOException ioe) {
        // Timeouts and the exception caused by closing the socket land here. The loop condition
        // then decides whether to stop.
        continue;        
      } catch (Throwable th) {
        Logger.trace(Logger.TYPE_ERROR, "MSocketServer.java", 72, "MSocketServer", "run", 
            "An error while receiving datagram packet.", th);
        continue;
      }
            
      // The server side parses a packet only when there is no client IP filter or the sender
      // matches it. The client side parses every packet. The text is decoded with the default
      // charset.
      try {
        String all = null;
        if (Shared.ssdpServer != null) {
          Filter clientIPFilter = Statics.clientIPFilter;
          if (clientIPFilter != null) {
            clientProps.put("ip", dp.getAddress()
                    .getHostAddress());
            
            if (clientIPFilter.match(clientProps)){
              all = new String(dp.getData(), 0, dp.getLength());
              RequestSinck.parse(all, localInterface);
            }           
          } else {
            all = new String(dp.getData(), 0, dp.getLength());
            RequestSinck.parse(all, localInterface);
          }
        }
        if(Shared.ssdpClient != null) {
          if(all == null) {
            all = new String(dp.getData(), 0, dp.getLength());          
          }
          
          Shared.ssdpClient.parse(all, localInterface, dp.getAddress(), dp.getPort());
        }        
      } catch (Throwable thr) {
        Logger.trace(Logger.TYPE_ERROR,                
            "MSocketServer.java", 102, "MSocketServer", "run", "Serious error has occurred: " + thr, thr);
      }
        
      // The buffer is zeroed so bytes from a longer earlier packet are not left behind.
      for (int j = 0; j < pSize; j++) {
        buff[j] = 0;
      }
    }
    
    running = false;
  }
    
  /**
   * Blocks the caller, checking every 10 ms, until run() has left its loop.
   */
  public void waitFor() {
    Object sync = new Object();
    while(running) {
      synchronized (sync) {
        try {
          sync.wait(10);
        } catch (Exception SyncE) {
        }
      }
    }
  }
  /**
   * Terminates this listener. 
   */
  public void terminate() {
    // Set before closing, so the receive failure that follows ends the loop instead of retrying.
    terminated = true;
    try {      
      this.multicastSocket.close();
    } catch (Throwable th) {
      Logger.trace(Logger.TYPE_ERROR, "MSocketServer.java", 131, "MSocketServer", "terminate", 
          "An error while closing the socket.", th);
    }
  }

}
