package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Filter;

/**
 * This class is responsible for sending the M-SEARCH messages and receiving the response
 */
public class SearchHandler extends Thread implements ObjectCreator {
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.SearchHandler");        
    private boolean terminated= false;
    private volatile boolean running= true;
    private final Object sync= new Object();

    private InetAddress[] ifaces;
    private InetAddress[] targets;

    static String mSearch1= "M-SEARCH * HTTP/1.1\r\n" +
    "Host:";
    static String mSearch2=  ":1900\r\n" +
    "ST:upnp:rootdevice\r\n" +
    "Man:\"ssdp:discover\"\r\n" +
    "MX:";

    
    
    
    public Object getInstance() {
        return new DatagramSocketListener();
    }
    

/**
 * creates a new instance of the search handler
 */
    public SearchHandler(InetAddress[] interfaces,InetAddress[] targets) {
        super("[UPnPDriver.ControlPoint] -  SearchHandler");
        this.ifaces= interfaces;
        this.targets=targets;
    }    

    
    private byte[] getRequest(InetAddress target)
    {
      
        return (SearchHandler.mSearch1 + Shared.nip.getUrlHostAddress(target) + SearchHandler.mSearch2 + SSDPServer.mx + "\r\n\r\n").getBytes();
        
    }
    
/**
 * implements the search loop
 */
    public void run() {
        DatagramSocket []socks=new DatagramSocket[ifaces.length];
        DatagramPacket []packets=new DatagramPacket[ifaces.length];
        main: while(!terminated) 
        {
            for (int i=0;i<ifaces.length;i++)
            {
                InetAddress addr=ifaces[i];
                try
                {
                   socks[i]= Shared.nip.createDatagramSocket(addr,0);
                   packets[i]= Shared.nip.createDatagramPacket(targets[i], Shared.multicastPort, getRequest(targets[i]));
                   if (Statics.datagramListeners!=null)
                   {
                        DatagramSocketListener dsl= (DatagramSocketListener) Statics.datagramListeners.getObject();
                        dsl.setSocket(socks[i],addr,(int)(1.5*SSDPServer.mx), Statics.datagramListeners);
                        Shared.tp.execute(dsl, "Search on: " + addr.getHostAddress());
                    }
                   else
                   {
                        socks[i].close();
                    }

                }catch(SocketException se)
                {
                    if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                        Logger.trace(0,"SearchHandler.java",83,"SearchHandler", 
                                "run", "A search error.", se);
                    }
                }
                catch (Throwable th)
                {
                    Logger.trace(1,"SearchHandler.java",86,"SearchHandler", 
                            "run", "An error while searching for devices.", th);
                    if (socks[i] != null)
                    {
                        // no listener got it
                        socks[i].close();
                    }
                }

            }

            // Send 3 M-SEARCH messages w/ 1 sec pause here;
            int count= 0;

            while(!terminated) {
                    
                    for(int i= 0; i<socks.length && !terminated;i++) {
                        if (socks[i]==null) continue;
                        try {
                            socks[i].send(packets[i]);
                        }
                        catch (SocketException se)
                        {
                            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                                Logger.trace(0,"SearchHandler.java",97,"SearchHandler", 
                                        "run", "Socket exception while sending datagram packet.", se);
                            }
                        }
                        catch(Throwable e) {
                            Logger.trace(2,"SearchHandler.java",100,"SearchHandler", 
                                    "run", "An error while sending datagram packet.", e);
                        }
                    }
                    
                    if (++count>= 3) break;
                    
                    try {
                        synchronized(sync) {
                            sync.wait(1000);
                        }   
                    }catch(Exception n) {
                        /* Ignore */
                    }
                    if(terminated) {
                        break main;
                    }
            }
            if(terminated) {
                break  main;                
            }

            // Then wait for the search interval (or a forced search) before searching again

             for (int i=0;i<socks.length;i++)
            {
                packets[i]=null;
                socks[i]=null;
            }
             try  {
                 synchronized(sync)  {
                     if(terminated)  {
                         break main;
                     }
                     sync.wait(1000*60*SSDPServer.mSearchInterval);
                     if(terminated)  {
                         break main;
                     }
                 }
            }
            catch(Throwable e) {
                if(terminated) {
                    break main;
                }
            }
        }
        running= false;
    }

/**
 * A method that terminates the loop
 */
    public void terminate() {
        terminated= true;
        synchronized(sync) {
            sync.notify();
        }
    }
    
    public void forceSearch() {
        synchronized(sync) {
            sync.notify();
        }        
    }

    public void waitFor() {
        Object lock= new Object();
        while(running) {
            synchronized(lock) {
                try{
                    lock.wait(100);
                }catch(Exception e){ /* Ignore */ }
            }
        }
    }
/**
 * A runnable implementation for receiving the responses
 */
    public static class DatagramSocketListener implements Runnable {

        private DatagramSocket socket;
        private InetAddress localAddress;
        private static final int BUFFER_SIZE= 1024;
        private int liveTime;
        private ObjectPool pool;
        
        public void setSocket(DatagramSocket s,InetAddress localAddress,int liveTimeSeconds, ObjectPool pool) {
            this.socket= s;
            this.localAddress=localAddress;
            this.pool = pool;
            this.liveTime= liveTimeSeconds;
        }

        public void run() {
            int runTime= 0;
            int liveTimeSeconds = liveTime;
            DatagramSocket sock = this.socket;
            InetAddress localAddress= this.localAddress;
            ObjectPool op = this.pool;
            this.pool = null;
            this.liveTime = 0;
            this.socket = null;
            this.localAddress = null;
            // this listener goes back to the pool below while it still runs
            Dictionary clientProps = new Hashtable(1, 1.0f);
            
            if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                Logger.trace(0,"SearchHandler.java",204,"SearchHandler.DatagramSocketListener", 
                        "run", Thread.currentThread() + ": \tI'm in the game \u0001", null);
            }
            try {
                op.releaseObject(this);                
                byte[] buff= new byte[BUFFER_SIZE];
                DatagramPacket dp;

                try {
                    sock.setSoTimeout(5000);
                }
                catch(SocketException se) {
                    Logger.trace(2,"SearchHandler.java",212,"SearchHandler.DatagramSocketListener", 
                            "run", "The socket timeout cannot be set.", se);
                }
                    
                dp= Shared.nip.createDatagramPacket(null, 0, buff);

                while (!Statics.generalStop && runTime <= liveTimeSeconds) {
                    dp.setLength(BUFFER_SIZE);
                    dp.setData(buff);
                    try{
                        sock.receive(dp);
                    }catch (IOException ioe) {
                        runTime += 5;
                        continue;
                    }
                    
                    Filter clientIPFilter = Statics.clientIPFilter;                    
                    if(clientIPFilter != null) {
                        clientProps.put("ip", dp.getAddress().getHostAddress());
                        if(clientIPFilter.match(clientProps))
                        {
                            RequestSinck.parse(new String(dp.getData(), 0, dp.getLength()),localAddress);    
                        }
                    }
                    else {
                        RequestSinck.parse(new String(dp.getData(), 0, dp.getLength()),localAddress);
                    }
                    
                 // Minimize the possibility to parse something old received data
                    for (int i= 0; i < BUFFER_SIZE; buff[i++]= 0);
                }
            }catch (Throwable t){
                Logger.trace(1,"SearchHandler.java",241,"SearchHandler.DatagramSocketListener", 
                        "run", "An error while processing datagram!", t);
            }finally {
                sock.close();
                
                if(Logger.DEBUG&& Logger.dbgProps[___dbgindex]) {
                    Logger.trace(0,"SearchHandler.java",245,"SearchHandler.DatagramSocketListener", 
                            "run", Thread.currentThread() + ": \tI'm out of the game \u0001", null);
                }
            }
        }
    }
}
