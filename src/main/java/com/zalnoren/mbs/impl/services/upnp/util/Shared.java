/*
 * Holds the UPnP driver's process-wide state in static fields and runs its start and stop
 * sequence, plus helpers that parse and format UPnP values. init reads configuration properties,
 * chooses IPv6 or IPv4 interface handling, and then postInit opens one HTTP server socket and one
 * multicast socket per interface. postInit also starts their servers, the execution context, and
 * the control-point and export sides as enabled, and registers a power-manager service. free
 * undoes this in two phases around unregistering that service, and the freed and postinit flags
 * make repeated init or free calls return at once. PowerManager shares the suspended flag with the
 * stop path, and the remaining static helpers extract, escape, unescape, compare and convert
 * strings for UPnP data types.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.SSDPServer;
import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.export.SSDPClient;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;
import com.zalnoren.mbs.services.upnp.PowerMan;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPException;

/**
 * All state is static and shared by every caller; init and free are synchronized on the class
 * object, while the other fields are read and written without locking.
 */
public class Shared {
	/**
	 * PropertyAccess index for the mbs.upnp.debug.util.Shared debugging.
	 */
	private static int dbgIndex = Logger.addDebugProperty ("mbs.upnp.debug.util.Shared");
	
	
	/**
	 * HTTP and Multicast servers
	 */
	public static SSDPServer ssdpServer = null;
	public static SSDPClient ssdpClient = null;
	/**
	 * Milliseconds that waitPendingRequests waits for each of the incoming and outgoing
	 * pending-request sets during free; mbs.upnp.stop.timeout overrides it.
	 */
	public static long stopTimeout = 20000;
	
	
	/**
	 * Offset between lower- and upper-case ASCII letters (32), subtracted by toASCIIUpperCase.
	 */
	private static final int ASCII_CAPITAL_DIFFERENCE = 'a' - 'A';
	public static HttpServer httpServer = null;
	/**
	 * Set from mbs.upnp.cp.disable and mbs.upnp.export.disable; postInit refuses to start when
	 * both are true and otherwise skips whichever side is disabled.
	 */
	private static boolean controlPointDisabled = false;
	private static boolean exportManagerDisabled = false;
	
	/**
	 * Defaults that determineType stores for a null or empty numeric value: ZERO_LONG for ui4,
	 * ZERO_INT for the other integer types.
	 */
	private static final Long ZERO_LONG = new Long(0L);
	private static final Integer ZERO_INT = new Integer(0);

	
	/**
	 * UDP port used by getMCSockets; updateProperties keeps this default unless the configured
	 * value is positive.
	 */
	public static int multicastPort = UPnPConstants.PROPERTY_DEF_VAL_MULTICAST_PORT;
	public static boolean ignoreInvalidSCPDs;
	public static boolean ignoreSCPDs;
	public static boolean alwaysReadDCPDs;
	public static boolean enableLocalhostOperations = false;
	/**
	 * Filled from the comma-separated upnp.bind.address property; when set, getNetworkInterfaces
	 * resolves these names instead of asking the parser for the host's interfaces.
	 */
	public static String [] bindAddresses;
	public static String [] bindInterfaces;
	
	
	/**
	 * Search range for the HTTP server port: findFreePort tries minport up to maxport - 1, so
	 * maxport itself is never bound.
	 */
	public static int minport = UPnPConstants.PROPERTY_DEF_VAL_HTTP_SERVER_MINPORT;
	public static int maxport = UPnPConstants.PROPERTY_DEF_VAL_HTTP_SERVER_MAXPORT;
	/**
	 * Distinct local ports of the server sockets opened by getSeverSockets.
	 */
	public static int [] usedPorts;
	
	/**
	 * Milliseconds; updateProperties replaces it only when the configured number of seconds
	 * exceeds 15.
	 */
	public static long httpGetTimeout = 15000;
	
	/**
	 * upnpChannels[i] is the multicast address used on netInterfaces[i]; getMCSockets and postInit
	 * rely on the two arrays lining up by index.
	 */
	public static InetAddress[] upnpChannels = null;
	public static InetAddress[] netInterfaces = null;
	public static ServerSocket[] httpServers = null;
	/**
	 * Interface parser chosen by loadNetworkInterfaces; findFreePort and getMCSockets create their
	 * sockets through it, so it must be set before postInit runs.
	 */
	public static NetworkInterfaceParser nip = null;
    public static MSocketServer[] mServers  = null;	
	
	public static PowerManager pwm = null;
	/**
	 * True between a successful PowerManager.doSuspend and the next doResume or preFree; preFree
	 * skips stopping SSDP parts that a suspend has already stopped.
	 */
	static boolean suspended = false;
	public static boolean sendByebyeBeforeFirstAlive;
	public static boolean disalbleMultipleDeviceAds;
	public static boolean disableMultipleInterfaces = false;
	public static boolean enableMulticastServerlessOperation = false;
	public static boolean ipv4Only = false;
	public static int subscribtionMaxRetries = UPnPConstants.PROPERTY_DEF_VAL_SUBSCRIBTION_MAX_RETRIES; 
	public static String productVersion = "7.3";
	public static String upnpVersion = "8.6.0";

	public static boolean isMBS = true;
	
	static ServiceRegistration pwmSReg = null;
	public static BundleContext bc;  
	public static ThreadPool tp;
	public static UPnPExecutionContext upnpExecContext;
	
	/**
	 * Gates preFree and postFree and keeps postInit from starting components twice; reset at the
	 * end of postFree.
	 */
	static boolean postinit = false;
	private static boolean freed = true;
	
	/**
	 * Order matters: determineType switches on the index in this list, from 0 for date to 4 for
	 * time.tz.
	 */
	private final static List TYPE_DATE_TIME = new ArrayList (5);
	static {
        TYPE_DATE_TIME.add ("date");
        TYPE_DATE_TIME.add ("dateTime");
        TYPE_DATE_TIME.add ("dateTime.tz");
        TYPE_DATE_TIME.add ("time");
        TYPE_DATE_TIME.add ("time.tz");
    }
	/**
	 * Order matters: determineType treats indices 0-6 as integer types (index 2, ui4, as Long),
	 * 7-8 as Float and 9-11 as Double.
	 */
	private final static List TYPE_NUMBERS = new ArrayList (12);
    static {
        TYPE_NUMBERS.add ("ui1");
        TYPE_NUMBERS.add ("ui2");
        TYPE_NUMBERS.add ("ui4");
        TYPE_NUMBERS.add ("i1");
        TYPE_NUMBERS.add ("i2");
        TYPE_NUMBERS.add ("i4");
        TYPE_NUMBERS.add ("int");
        TYPE_NUMBERS.add ("r4");
        TYPE_NUMBERS.add ("float");
        TYPE_NUMBERS.add ("r8");
        TYPE_NUMBERS.add ("number");
        TYPE_NUMBERS.add ("fixed.14.4");
    }
    /**
     * Only index 0, char, is turned into a Character by determineType; the others stay Strings.
     */
    private final static List TYPE_STRINGS = new ArrayList (4);
    static {
        TYPE_STRINGS.add ("char");
        TYPE_STRINGS.add ("string");
        TYPE_STRINGS.add ("uri");
        TYPE_STRINGS.add ("uuid");
    }
	
    /**
     * Reads configuration, loads the network interfaces and then starts every component. It
     * returns at once while the driver is running, that is while freed is false. bc must already
     * be set, because ThreadPool, the execution context and the service registration all use it.
     */
    public static synchronized void init () throws Exception {
        if (!freed) {
        	return;
        }
    	
        // Properties are read first because loadNetworkInterfaces depends on ipv4Only and
        // bindAddresses, and postInit depends on the port range and the disable flags.
        updateProperties ();
    	
    	tp = new ThreadPool (bc);
    	loadNetworkInterfaces ();
    	if (tp != null) {
    		postInit();	
    	}
    }
    
    /**
     * Starts the parts in a fixed order: the HTTP server socket (which needs nip from
     * loadNetworkInterfaces), the multicast servers, the HTTP server thread, the execution
     * context, the control point, the export side and finally the power-manager service. It throws
     * if both sides are disabled, and any exception that is not a tolerated multicast failure
     * leaves postinit false.
     */
    private static void postInit() throws Exception {
    	if (controlPointDisabled && exportManagerDisabled) {
    		throw new Exception ("Both the Control Point and the ExportManager are disabled. At least one have to be enabled!");
    	}
    	
		if (!postinit) {
			// Only one server socket is opened; its port becomes the single entry of usedPorts.
			httpServers = getSeverSockets ();
			PropertiesAccess.getProperties().put("mbs.upnp.used.ports", com.zalnoren.mbs.impl.services.upnp.UPnPActivator.getUsedPortsSystemPropertyValue()); // a restart publishes its new port
			HttpServer.init ();
			httpServer = new HttpServer (httpServers);
			
			try {
				MulticastSocket[] multicastSockets = getMCSockets ();
            
			        // One MSocketServer per interface, pairing socket i with netInterfaces[i];
			        // each one is started as soon as it is created.
			        mServers = new MSocketServer [multicastSockets.length];
				
				for (int i = 0; i < mServers.length; ++i) {
					mServers [i] = new MSocketServer (multicastSockets [i], netInterfaces[i]);
					mServers [i].start ();
                }
            }
			catch (Exception e) {
				// With mbs.upnp.multicast.serverless.operation true, a multicast failure is only
				// logged and startup continues with whatever mServers holds; otherwise postInit
				// aborts.
				if (enableMulticastServerlessOperation) {
					Logger.warning("An error while preparing multicast socket server.", e);
				} else {
					throw e;
				}
			}
            
            
            httpServer.start();
            // Cleared only here, after the HTTP server is running, so a failure earlier in
            // postInit leaves freed true and lets a later init start over.
            freed = false;
            
            upnpExecContext = new UPnPOSGiExecutionContext (Shared.bc);
            upnpExecContext.start ();
            
            if (!controlPointDisabled) {
            	Statics.init ();
            }
            
            if (!exportManagerDisabled) {
            	ssdpClient = new SSDPClient ();
            	ssdpClient.startBundle ();
            }

			// Registered last, once the SSDP parts it suspends and resumes exist; pwmSReg keeps
			// the registration so free can withdraw it.
			pwm = new PowerManager();	
    			pwmSReg = bc.registerService(
                                    PowerMan.class.getName(),
                                    pwm, null );
            postinit = true;
		}
    	
    }
    
    /**
     * Discovers which local interfaces can be used. It first tries
     * in IPv6 mode. If it fails to start, it is tried to start in
     * IPv4 mode. If this also fails it is assumed that there is no 
     * way to start UPnP within this host. 
     */    
	private static void loadNetworkInterfaces() throws Exception {
				
		try {
			// updateProperties defaults mbs.upnp.ipv4.only to true, so the IPv6 attempt runs only
			// when that property is explicitly false; throwing here jumps straight to the IPv4
			// branch.
			if (ipv4Only) {
				throw new Exception ("IPv6 is disabled by mbs.upnp.ipv4.only property!");
			}
			InetAddress loopback;
			try{
				// Probes the runtime for IPv6 support before resolving ::1; each probe logs its
				// own reason and rethrows into the IPv4 fallback.
				Class.forName("java.net.Inet6Address");
				loopback = null;
			} catch (ClassNotFoundException cnfe) {
				Logger.info("JVM is not IPv6 compatible. Falling back to IPv4.");
				throw cnfe;
			} 
			
			try{
			    loopback = InetAddress.getByName("::1");
			} catch (UnknownHostException unhe) {
				Logger.warning("There is a problem calling InetAddress.getByName(\"::1\"). Falling back to IPv4.", unhe);
				throw unhe;
			}
		
			try {
				// Binding an ephemeral UDP port on ::1 confirms that the OS accepts IPv6 sockets;
				// the socket is closed at once.
				DatagramSocket ds = new DatagramSocket(0, loopback);
				ds.close();
			}
			catch (SocketException se) {
				Logger.warning("There is a problem creating DatagramSocket bound to ::1. Probable reason: OS doesn't support IPv6. Falling back to IPv4", se);
				throw se;
			}
		

			// Loaded reflectively, so the IPv6 parser class is touched only after the probes pass.
			Class ni = Class.forName("com.zalnoren.mbs.impl.services.upnp" +
                                     ".util.IPv6.NetworkInterfaces");
			Constructor niconst = ni.getConstructor();
			NetworkInterfaceParser niParser = (NetworkInterfaceParser)niconst.newInstance();
			
			InetAddress[] ifaces = getNetworkInterfaces(niParser);
			
			
			if(0 == ifaces.length) {
				Logger.info("Cannot find any IP addresses on the host system in IPv6 mode. Falling back to IPv4.");
				throw new Exception("No IPv6 addresses!");
			}
			
			Logger.info("Starting UPnP Driver in IPv6 mode.");
			
			for(int i = 0; i < ifaces.length; i++){					
					InetAddress iface = ifaces[i];
					Logger.info("Found local address " + iface);
			}
			
			InetAddress[] mcAddresses = niParser.getMulticastAddresses(ifaces);
			
			for(int i = 0; i < mcAddresses.length; i++){					
				InetAddress mcAddress = mcAddresses[i];
				Logger.info("This multicast address will be used for UPnP communications: " + mcAddress);
			}			
			
			
			// it all works		
			nip = niParser;
			// The three fields are assigned only after every step has succeeded, so a failure
			// midway leaves them untouched and the IPv4 branch sets them itself.
			netInterfaces = ifaces;
			upnpChannels = mcAddresses;
		}
		
		catch (Throwable t) {									
			// Any failure of the IPv6 path, including errors raised by the reflective load, lands
			// here. If the IPv4 attempt also fails, the exception reaches init and startup stops.
			try{
				Logger.info("Starting UPnP Driver in IPv4 mode.");				
				Class ni = Class.forName(getNetworkInterfaceParserIPv4Impl());
				if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
					Logger.trace (0, "Shared.java", 257, "Shared", "loadNetworkInterfaces", "IPv4 NetworkInterfaceParser: " + ni);
				}
				Constructor niconst = ni.getConstructor();
				NetworkInterfaceParser niParser = (NetworkInterfaceParser)niconst.newInstance();
				
				InetAddress[] ifaces = getNetworkInterfaces(niParser);
				
				if (0 == ifaces.length) {
					throw new Exception("Cannot find any IP addresses on the host system in IPv4 mode!");
				}
				
				for(int i = 0; i < ifaces.length; i++){					
					InetAddress iface = ifaces[i];
					Logger.info("Found local address " + iface);
				}					

				InetAddress[] mcAddresses = niParser.getMulticastAddresses(ifaces);
				
				// it all works		
				nip = niParser;
				netInterfaces = ifaces;
				upnpChannels = mcAddresses;
				
			}
			catch (Exception e) {
				if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
						Logger.trace (0, "Shared.java", 274, "Shared", "loadNetworkInterfaces", "Unable to start UPnPDriver in IPv4 mode: unable to start UPnPDriver at all", e);
				}
				throw e;
			}
		}		
	}
	
	
	/**
	 * Returns the configured bind addresses when present, resolving each by name, which throws
	 * UnknownHostException for a name that cannot be resolved; otherwise returns the parser's own
	 * interface list. The caller rejects an empty result.
	 */
	private static InetAddress[] getNetworkInterfaces(NetworkInterfaceParser interfaceParser) throws SocketException, IOException {
	    String[] addresses = Shared.bindAddresses;
	        if (null != addresses) {
	            InetAddress[] bindAddresses = new InetAddress [addresses.length];
	            for (int i = 0; i < addresses.length; ++i) {
	                bindAddresses [i] = InetAddress.getByName (addresses [i]);
	            }
	            return bindAddresses;
	        }
	       
	        return interfaceParser.getInterfaces ();
	    }
		
	
	/**
	 * Will try to find what kind of IPv4 NetworkInterfaceParser is needed.
	 * It probes for the Java 1.4 API.
	 * @return IPv4 NetworkInterfaceParser implementation
	 */
	private static String getNetworkInterfaceParserIPv4Impl() {
		try {
			// java.net.SocketAddress exists only in the newer API level, so its presence selects
			// the parser built on that API.
			Class.forName("java.net.SocketAddress");
			return "com.zalnoren.mbs.impl.services.upnp.util.IPv4.NetworkInterfaces14";
		} catch (ClassNotFoundException e) {
			return "com.zalnoren.mbs.impl.services.upnp.util.IPv4.NetworkInterfaces";
		}
		
	}
	
	/**
	 * Goes through the list of interfaces on which UPnP can work and creates multicast
	 * sockets on each of them.
	 */
	private static MulticastSocket [] getMCSockets () throws Exception {
		// Socket i joins upnpChannels[i] on netInterfaces[i], all on multicastPort, so
		// upnpChannels needs at least as many entries as netInterfaces.
		int len = netInterfaces.length;
		MulticastSocket[] socks = new MulticastSocket[len];
		Logger.info("Must open the UPnP Multicast socket on " + multicastPort + " port.");
			for (int i = 0; i < len; i++) {
					socks[i] = nip.createMulticastSocket(
														netInterfaces[i],
														multicastPort,
														upnpChannels[i],
														0);	 
			}  	
		
		return socks;
	}
	
	/**
	 * Finds open http ports and creates server sockets on them. 
	 * After this initialization only ervert sockets have to be 
	 * accepted.
	 */
	private static ServerSocket [] getSeverSockets () throws Exception {
		int len = 1;
		ServerSocket[] socks = new ServerSocket[len];
	
			if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
					Logger.trace (0, "Shared.java", 320, "Shared", "getSeverSockets", "Will search for free port in the range " + minport + "/" + maxport + " for localaddress ");
			}
				socks[0] = findFreePort();

			// Collects distinct ports in tmpPorts, using 0 as an empty slot, then copies the first
			// count entries to usedPorts; with a single socket the inner loop never runs and
			// usedPorts is just that socket's port.
			int count = 1;
			int [] tmpPorts = new int [socks.length];
			tmpPorts [0] = socks [0].getLocalPort ();
			for (int i = 1; i < socks.length; ++i) {
				int currentPort = socks [i].getLocalPort ();
				int j = 0;
				for (; j < socks.length; ++j) {
					if (tmpPorts [j] == currentPort) {
						break;
					}
					
					if (tmpPorts [j] == 0) {
						tmpPorts [j] = currentPort;
						++count;
					}
				}
			}
			usedPorts = new int [count];
			System.arraycopy (tmpPorts, 0, usedPorts, 0, count);
		
		return socks;
	}
	
	/**
	 * This method purpose is to read the properties and gives them some defaul values if they are not present. 
	 */
	private static void updateProperties () {
		// A non-positive value keeps the current port.
		int value = PropertiesAccess.getInteger ("mbs.upnp.multicast.port", multicastPort);
		multicastPort = value > 0 ? value : multicastPort;

		// The property is in seconds and takes effect only above 15: 30 gives 30000 ms, while 10
		// keeps the 15000 ms default.
		value = PropertiesAccess.getInteger ("mbs.upnp.http.client.getoperationtimeout", 15);
		httpGetTimeout = value > 15 ? value * 1000 : httpGetTimeout;

		int httpMaxPort = PropertiesAccess.getInteger ("mbs.upnp.http.server.portrange.maximum", maxport);
		int httpMinPort = PropertiesAccess.getInteger ("mbs.upnp.http.server.portrange.minimum", minport);
		maxport = httpMaxPort > 0 ? httpMaxPort : maxport;
		// A missing or too-large minimum falls back to maxport - 100, clamped to at least 1; for
		// example, maximum 8100 with minimum 9000 gives minport 8000.
		if (httpMinPort > 0 && httpMinPort < maxport) {
			minport = httpMinPort;
		} else {
			minport = maxport - 100;
			minport = minport <= 0 ? 1 : minport;
		}
		enableLocalhostOperations = PropertiesAccess.getBoolean ("mbs.upnp.enable_localhost_operations");
		disableMultipleInterfaces = PropertiesAccess.getBoolean ("mbs.upnp.disable_multiple_interfaces");
		// Unlike the getBoolean calls, this and ignoreInvalidSCPDs default to true when the
		// property is absent.
		ipv4Only = Boolean.valueOf (PropertiesAccess.getProperty ("mbs.upnp.ipv4.only", "true")).booleanValue ();
		controlPointDisabled = PropertiesAccess.getBoolean ("mbs.upnp.cp.disable");
		exportManagerDisabled = PropertiesAccess.getBoolean ("mbs.upnp.export.disable");
		ignoreInvalidSCPDs = Boolean.valueOf (PropertiesAccess.getProperty ("mbs.upnp.cp.ignoreInvalidSCPDs", "true")).booleanValue ();
		alwaysReadDCPDs = PropertiesAccess.getBoolean ("mbs.upnp.cp.alwaysReadDCPDs");
		ignoreSCPDs = PropertiesAccess.getBoolean ("mbs.upnp.cp.ignoreSCPDs");
		sendByebyeBeforeFirstAlive = PropertiesAccess.getBoolean ("mbs.upnp.sendByebyeBeforeFirstAlive");
		disalbleMultipleDeviceAds = PropertiesAccess.getBoolean ("mbs.upnp.disable_multiple_device_ads");
		// The default is the field's current value, which starts false.
		enableMulticastServerlessOperation = Boolean.valueOf(PropertiesAccess.getProperty("mbs.upnp.multicast.serverless.operation", String.valueOf(enableMulticastServerlessOperation))).booleanValue();
		subscribtionMaxRetries = PropertiesAccess.getInteger("mbs.upnp.subscription.maxRetries", subscribtionMaxRetries);
		stopTimeout = PropertiesAccess.getLong ("mbs.upnp.stop.timeout", stopTimeout);
		
		// split returns null for a missing or blank property, so only a non-empty list replaces
		// the value, and a setting from an earlier start stays in place otherwise.
		String [] bindAddresses = split (PropertiesAccess.getProperty ("upnp.bind.address"));
		if (null != bindAddresses) {
			Shared.bindAddresses = bindAddresses;
		}
		bindAddresses = split (PropertiesAccess.getProperty ("mbs.upnp.bind.interfaces"));
		if (null != bindAddresses) {
			Shared.bindInterfaces = bindAddresses;
		}
		
		String propertyWatchdog = PropertiesAccess.getProperty ("mbs.upnp.watchdog");
		// The watchdog flag changes only when the property exists.
		if (null != propertyWatchdog) {
			UPnPConstants.propValWatchdog = Boolean.valueOf (propertyWatchdog).booleanValue ();
		}
		UPnPConstants.propValWatchdogTimeout = PropertiesAccess.getLong ("mbs.upnp.watchdog.timeout", UPnPConstants.propValWatchdogTimeout);
		
		UPnPConstants.propertyValServerSocketTimeout = PropertiesAccess.getInteger ("mbs.upnp.server.socket.timeout", UPnPConstants.propertyValServerSocketTimeout);
		UPnPConstants.propertyValSocketTimeout = PropertiesAccess.getInteger ("mbs.upnp.socket.timeout", 5000);
		UPnPConstants.propertyValTTL = PropertiesAccess.getInteger ("mbs.upnp.TTL", -1);
		UPnPConstants.propertyValMaxDrainBytes = PropertiesAccess.getInteger ("mbs.upnp.http.maxDrainBytes", UPnPConstants.PROPERTY_DEF_VAL_MAX_DRAIN_BYTES);
		
		UPnPConstants.propertyActionArgumentValTrue = PropertiesAccess.getProperty ("mbs.upnp.action.argument.valueTrue", "1");
		UPnPConstants.propertyActionArgumentValFalse = PropertiesAccess.getProperty ("mbs.upnp.action.argument.valueFalse", "0");
	}

	/**
	 * First stop phase, run while the power-manager service is still registered: stops the SSDP
	 * client and then the server, passing true where doSuspend passes its sendByeBye flag, then
	 * Statics and the execution context. Clearing suspended means a later start is not treated as
	 * suspended.
	 */
	private static void preFree () {
		if (postinit) {
			// a suspended driver's SSDP is stopped already
			if (ssdpClient != null && !suspended) {
				ssdpClient.stopBundle ();
			}
			
			if (ssdpServer != null && !suspended) {
				ssdpServer.stopBundle (true);
			}
			suspended = false;
			Statics.free ();
			upnpExecContext.stop ();
		}
	}
	/**
	 * Stops all components of the driver
	 */
	private static void postFree () {
		if (postinit) {
			// Second phase: the HTTP server is terminated and waited for before the thread pool
			// closes, then each multicast server is terminated and waited for in the same way;
			// waitPendingRequests runs last, after all servers are down.
			httpServer.terminate();
			httpServer.waitFor ();
			
			tp.close(bc);
			if (mServers != null) {
				for (int i = 0; i < Shared.mServers.length; ++i) {
					mServers[i].terminate();
					//wait terminations
					mServers [i].waitFor ();
				}
			}
			
			waitPendingRequests ();
			httpServer = null;
			mServers = null;

			// Cleared so that the next init runs postInit in full and opens new sockets.
			postinit = false;
		}
	}

	/**
	 * Runs only after a start; repeated calls return at once. It marks the driver freed, stops the
	 * SSDP and execution parts, unregisters the power manager between the two stop phases, then
	 * clears the channel and SSDP references.
	 */
	public static synchronized void free() {
		if (!freed) {
			freed = true;
			preFree ();
				
			//removes service, if postInit got to register it
			if (pwmSReg != null) {
				pwmSReg.unregister();
				pwmSReg = null;
			}
			//switch off servers and suspend them
			postFree ();
			
			// netInterfaces and nip stay set; loadNetworkInterfaces overwrites them on the next
			// successful init.
			upnpChannels = null;
			ssdpServer = null;
			ssdpClient = null;
		}
	}
	
	/**
	 * Waits up to stopTimeout ms for the incoming requests to drain, then up to stopTimeout ms for
	 * the outgoing ones, so free can block for about twice stopTimeout (40000 ms with the 20000
	 * default). Waking relies on other code notifying the two monitors, and an interrupt ends the
	 * waiting silently.
	 */
	private static void waitPendingRequests () {
		if (null == Statics.pendingIn) {
			return;
		}
		
		try {
			long startTime;
			long elapsedTime;
			
			synchronized (Statics.pendingIn) {
				startTime = Time.getTick ();
				elapsedTime = 0;
				// wait can return early on a notify or spuriously, so the elapsed time is
				// recomputed and the remaining budget shrinks; for example, waking after 8000 ms
				// leaves a 12000 ms wait.
				while (!Statics.arePendingInRequestsEmpty () && elapsedTime < stopTimeout) {
					Statics.pendingIn.wait (stopTimeout - elapsedTime);
					elapsedTime = Time.getTick () - startTime;
				}
				
				// Logged only when the whole timeout was used up.
				if (elapsedTime >= stopTimeout) {
					Logger.trace (2, "Shared.java", 524, "Shared", "waitPendingRequests", "Remaining pending in requests after " + stopTimeout + " ms stopping timeout.", null);
				}
			}
			
			synchronized (Statics.pendingOut) {
				startTime = Time.getTick ();
				elapsedTime = 0;
				while (!Statics.pendingOut.isEmpty () && elapsedTime < stopTimeout) {
					Statics.pendingOut.wait (stopTimeout - elapsedTime);
					elapsedTime = Time.getTick () - startTime;
				}
				
				if (!Statics.pendingOut.isEmpty ()) {
					Logger.trace (2, "Shared.java", 536, "Shared", "waitPendingRequests", "Remaining pending out requests after " + stopTimeout + " ms stopping timeout.", null);
				}
			}
		} catch (InterruptedException ie) {
			
		}
	}

	
	/**
	 * Returns the first port in [minport, maxport) on which nip can create a server socket, trying
	 * ports in ascending order; if every port fails, it rethrows the exception from the last port
	 * tried.
	 */
	static ServerSocket findFreePort() throws Exception {

		ServerSocket httpServerSocket = null;
		
		// try every port in the configured range
		Exception e = null;
		for (int currentPort = minport; currentPort < maxport; currentPort++) {
			try {
				httpServerSocket = nip.createServerSocket(currentPort);				
				if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
						Logger.trace (0, "Shared.java", 553, "Shared", "findFreePort", "Found free port " + currentPort);
				}
										
				break;
			} catch (Exception e1) {
				if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
						Logger.trace (0, "Shared.java", 557, "Shared", "findFreePort", "Failed to create HTTP Server on port: " + currentPort, e1);
				}
				e = e1;
			}
		}

		if (httpServerSocket == null) {
			throw e;
		}
		
		return httpServerSocket;
		
	}

	/**
	 * Returns the untrimmed text between the first beg and the next end after it, or "" if either
	 * is missing. Example: "<a> x </a>" with beg "<a>" and end "</a>" gives start 0, stop 6 and "
	 * x ".
	 */
	public static String extractStringT(String whole, String beg, String end) {
		int start = whole.indexOf(beg);
		int stop = whole.indexOf(end, start + beg.length());
		if ((start > -1) && (stop > start)) {
			return whole.substring(start + beg.length(), stop);
		} 
		
		return "";
	}
	
	public static String extractString(String whole, String beg, String end) {
		return extractStringT (whole, beg, end).trim ();
	}
	
	/**
	 * Searches from index from. pos[0] receives the index just after beg and pos[1] the index of
	 * end, so callers can resume scanning after pos[1]. It returns the trimmed text, or null when
	 * beg or end is missing or the content is empty: for "<t></t>", pos[0] and stop are both 3.
	 */
	public static String extractString(int from, String whole, String beg, String end, int[] pos) {
		int start = whole.indexOf(beg, from);
		int stop = whole.indexOf(end, start);
		pos[0] = start + beg.length();
		pos[1] = stop;
		if ((start > -1) && (stop > pos[0])) {
			return whole.substring(pos[0], stop).trim();
		} else {
			return null;
		}
	}

	/**
	 * Returns _default for null or unparsable input such as "12a".
	 */
	public static long parseLong (String value, long _default) {
		long result = _default;
		if (value != null) {
			try {
				result = Long.parseLong (value);
			} catch (NumberFormatException e) {
				
			}
		}
		return result;
	}
	/**
	 * Keeps ASCII letters and digits and replaces every other character with its code in unpadded
	 * lowercase hex, so "a b" becomes "a20b" and "é" becomes "e9".
	 */
	public static String encode(String str) {
		int strLength = str.length ();
		//"Extends" the underlying buffer with a constant.
		StringBuffer encodedStr = new StringBuffer (strLength + 5);
		for (int i = 0; i < strLength; ++i) {
			char currentChar = str.charAt (i);
			if ('a' <= currentChar && currentChar <= 'z') {
				encodedStr.append (currentChar);
			} else if ('A' <= currentChar && currentChar <= 'Z') {
				encodedStr.append (currentChar);
			}
			else if ('0' <= currentChar && currentChar <= '9') {
				encodedStr.append (currentChar);
			}
			else {
				encodedStr.append (Integer.toHexString (currentChar));
			}
		}
		return encodedStr.toString ();
	}

	/**
	 * Checks that value has a Java type accepted for the UPnP type: Number for numeric types,
	 * String or Character for string types, Date or Long for date/time types, Boolean for boolean
	 * and byte[] for the binary types. Lookups in the lists are case-sensitive; only the boolean
	 * and binary names are compared in lower case.
	 */
	public static boolean isCorrectJavaType (String dataType, Object value) {
		// number
		if (TYPE_NUMBERS.indexOf (dataType) != -1 && value instanceof Number) {
			return true;
		}
		
		// string
		if (TYPE_STRINGS.contains (dataType) && (value instanceof String || value instanceof Character)) {
			return true;
		} 
		
		// date time
		if (TYPE_DATE_TIME.indexOf (dataType) != -1 && 
												(value instanceof Date || value instanceof Long)) {
			return true;
		}
		
		// boolean
		String dataTypeLc = dataType.toLowerCase ();
		if (dataTypeLc.equals ("boolean") && value instanceof Boolean) {
			return true;
		}
		
		// bin.hex
		if (
					(dataTypeLc.equals ("bin.hex") 
										|| dataTypeLc.equals ("bin.base64"))
										&& value instanceof byte[]) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Determines the type code of the given UPnP data type and stores the
	 * value of st, converted to the matching java object, in ssv [0].
	 * 
	 * @param dataType
	 * @param st
	 * @param ssv
	 * @return the type code, or -1 if the data type is unknown
	 */
	public static int determineType (String dataType, String st, Object [] ssv) {
		ssv [0] = null;
		// Type codes returned: 1 string, 2 integer, 3 boolean, 4 date/time, 5 binary, 6 floating
		// point, and -1 for an unknown type, with ssv[0] left null.
		int type = -1;
		int typeIndex = -1;
		
		if ((typeIndex = TYPE_NUMBERS.indexOf (dataType)) != -1) {
			try {
				type = 2;
				
				// ui4 becomes a Long and the other integer types an Integer, so "ui4" with
				// "4000000000" parses even though that value is beyond the Integer range.
				if (typeIndex >= 0 && typeIndex < 7) {
						if (typeIndex == 2) {
							ssv [0] = ((st == null) || (st.length () == 0)) ? ZERO_LONG : Long.valueOf (st);
						} else {
							ssv [0] = ((st == null) || (st.length () == 0)) ? ZERO_INT : Integer.valueOf (st);
						}
	            } else {
	            	// Indices 7-8 (r4, float) parse as Float and 9-11 as Double; a null or empty
	            	// value becomes 0.0.
	            	type = 6;
	                st = (st == null || st.length () == 0) ? "0.0" : st;
	                if (typeIndex < 9) {
	                	ssv [0] = Float.valueOf (st);
	                } else {
	                	ssv [0] = Double.valueOf (st);
	                }
				}
			} catch (NumberFormatException e) {
	        	// On a parse error the type code is still returned, with ssv[0] left null.
	        	Logger.trace (2, "Shared.java", 721, "Shared", "determineType", "An error while parsing " + st, e);
			}
			return type;
		}
		
 		if (TYPE_STRINGS.contains (dataType)) {
			try {
				// Entities are decoded before the value is stored; a bad numeric entity surfaces
				// as an IllegalArgumentException.
				st = (st == null) ? null : deescape(st);
			} catch (UPnPException e) {
				throw new IllegalArgumentException("Error while decoding default entities! " + e); 
			}
			type = 1;
			if (TYPE_STRINGS.indexOf (dataType) == 0) {
				// A null or empty char value becomes the NUL character, code 0.
				if (st == null || st.length () == 0) {
					byte [] bytes = new byte [1];
					bytes [0] = 0;
					st = new String (bytes);
				} 
				ssv [0] = new Character (st.charAt (0));
			} else {
				ssv [0] = st;
			}
			return type;
		}
		
 		if ((typeIndex = TYPE_DATE_TIME.indexOf (dataType)) != -1) {
			type = 4;
			// A null or empty value yields null; a parse failure is traced and also leaves null.
			if ((st != null) && (st.length () != 0)) {
				try {
					switch (typeIndex) {
	                    case 0:
	                    	ssv [0] = ISO8601.parseDate (st);
	                        break;
	                    case 1:
	                    	ssv [0] = ISO8601.parseDateTime (st);
	                        break;
	                    case 2:
	                    	ssv [0] = ISO8601.parseDateTimeTZ (st);
	                        break;
	                    case 3:
	                    	ssv [0] = ISO8601.parseTime (st);
	                        break;
	                    case 4:
	                    	ssv [0] = ISO8601.parseTimeTZ (st);
				}            
			} catch (Exception e) {
				Logger.trace (2, "Shared.java", 774, "Shared", "determineType", "An error while parsing " + st, e);
			}
			} else {
				ssv [0] = null;
			}
			return type;
		}
		
		String dataTypeLc = dataType.toLowerCase();

		if (dataTypeLc.equals ("boolean")) {
			type = 3;
		    // null, empty and "0" map to false and "1" to true; otherwise only "true" or "yes", in
		    // any case, give true, so "on" gives false.
		    if ((st == null)|| (st.length() == 0) || st.equals("0")) {
		    st = "no";
		    } else
		    if ((st != null) && st.equals("1")) {
		    st = "true";
		    }
		    ssv [0] = (st.equalsIgnoreCase("true") || st.equalsIgnoreCase("yes"))? Boolean.TRUE: Boolean.FALSE;	
		    return type;
		}

		if (dataTypeLc.equals ("bin.hex") || dataTypeLc.equals ("bin.base64")) {
			type = 5;
		    if (dataType.equals ("bin.base64")) {
				// An empty value, or one that fails to decode in either encoding, gives an empty
				// byte array rather than null.
				if ((st != null) && (st.length () > 0)) {
					byte [] input = st.getBytes ();
					try {
						ssv [0] = Base64.decode (input); 
					} catch (Exception e) {
						Logger.warning ("An error while decoding base 64 bytes.", e);
						ssv [0] = new byte [0];
					}
				} else {// null object is found where just empty array is expected
					ssv [0] = new byte [0];
				}
		    } else { // hex
				try {
					ssv [0] = Hex.decode(st);
				} catch (Exception e) {
					ssv [0] = new byte[0];
			    }		
		    }
		}
		return type;
	}
	
	
	/**
	 * Transforms the encoded string to simple one.
	 * @param s
	 * The string to be decoded 
	 * @return 
	 * The string with entities replaced with equivalent symbols
	 * @throws UPnPException 
	 */
	public static String deescape(String s)  throws UPnPException{	
		// Strings without '&' are returned unchanged. Otherwise the text is copied in slices: at
		// '&' the slice since end is appended, at ';' the entity is replaced and end moves past
		// it, and the tail after the last entity is appended after the loop.
		if (s.indexOf ('&') != -1) {
		CharSet encoded = new CharSet (s);
		CharSet decoded = new CharSet ().convertToSuperSet ();
			
		int begin = -1;
		int end = 0;
		int i = 0;
		
		int encodedLength = encoded.length ();
		for ( ; i < encodedLength; i++) {
			char c =  encoded.charAt (i); 

			if (c == '&') {
				begin = i;	
				decoded.append (encoded.subSet (end, i - end));
			}
			
			if (c == ';' && begin > -1) {
				// entity runs from just after '&' through the ';', so "&lt;" at positions 0 to 3
				// gives subSet(1, 3) = "lt;".
				CharSet entity = encoded.subSet (begin + 1, i - begin);
				if (entity.equals ("lt;")) {
					decoded.append (UPnPConstants.ENTITY_LT);
				}
				else if (entity.equals ("gt;")) {
					decoded.append (UPnPConstants.ENTITY_GT);
				}
				else if (entity.equals ("amp;")) {
					decoded.append (UPnPConstants.ENTITY_AMP);
				}
				else if (entity.equals ("apos;")) {
					decoded.append (UPnPConstants.ENTITY_APOS);
				}
				else if (entity.equals ("quot;")) {
					decoded.append (UPnPConstants.ENTITY_QUOT);
				}
				else if (entity.charAt (0) == '#') { 
					// the digits between '#' and the trailing ';'
					String digits = entity.subSet (1, entity.length () - 2).toString ();
					try {
						// Decimal codes only: "&#65;" gives entity "#65;", digits "65" and the
						// character 'A'; a form such as "#x41" fails to parse and throws
						// UPnPException.
						char unicodeChar = (char) Integer.parseInt (digits);						
						decoded.append (new CharSet (String.valueOf (unicodeChar)));
					} catch (NumberFormatException nfe) {
						throw new UPnPException (
													UPnPException.DEVICE_INTERNAL_ERROR,
													"Unable to decode a unicode entity " + entity + ": " + nfe.getMessage ());
					}
				}
				// Copying resumes after the ';'.
				end = i + 1;				
				begin = -1;
			}
		}
		
		if (end < i) {
			decoded.append (encoded.subSet (end, i - end));
		}
		s = decoded.toString ();
	}
		
		return s;		
	}
	
	/**
	 * Upper-cases only a to z by subtracting 32, leaving every other character as it is. It
	 * returns the same String instance when nothing changed: "urn:x" becomes "URN:X", while "ABC"
	 * is returned as is.
	 */
	public final static String toASCIIUpperCase (String asciiString) {
		char [] asciiCharArray = asciiString.toCharArray ();

		boolean isFixed = false;
		for (int i = 0; i < asciiCharArray.length; i++) {
		char currentChar = asciiCharArray [i];
			if (currentChar >= 'a' && currentChar <= 'z') {
				asciiCharArray [i] = (char) (currentChar - ASCII_CAPITAL_DIFFERENCE);
				isFixed = true;
			}
		}
		return isFixed ? String.valueOf (asciiCharArray) : asciiString;
	}
	 
	/**
	 * Escapes every xml symbol in the string ("<", ">", "&", """, "'") to it's xml entity.
	 * @param s
	 * The string to be escaped. 
	 * @return 
	 * The string with symbols replaced with their equivalent entities.
	 */
	public static String escape(String s) {
		// If none of the five characters occurs, s is returned unchanged without building a new
		// string; otherwise each one is replaced, so a<b becomes a&lt;b.
		if ((s.indexOf ('<') > -1) || (s.indexOf('>') > -1) || (s.indexOf('&') > -1) || (s.indexOf('"') > -1) || (s.indexOf('\'') > -1)) {
			CharSet encoded = new CharSet (1024, s.length ()/1024 + 1);
			for (int i = 0; i < s.length (); i++) {
				char c =  s.charAt(i); 

				if ('<' == c) {
		            encoded.append ("&lt;");                                                    
		        	}
		        	else if ('>' == c) {
		            encoded.append ("&gt;");
		        	}
		                else if ('&' == c) {
		            encoded.append ("&amp;");                                                   
		        	}
		                else if ('"' == c) {
		            encoded.append ("&quot;");                                                  
		        	}
		                else if ('\'' == c) {
		            encoded.append ("&apos;");                                                 
		        	}
		                else {
		                    encoded.append(c);
		            }
			}
			s = encoded.toString ();
		}
		return s;
	}
	
    /**
     * Compares the sizes, then looks up every old key in the new dictionary. Values match by
     * equals or, when both are arrays, by equal length and element-wise equals, so two separate
     * int arrays {1, 2} count as equal. A key missing from newDic gives false.
     */
    public static boolean equals(Dictionary oldDic, Dictionary newDic) {
        
        if(oldDic.size() != newDic.size()) {
            return false;
        } else {
            Enumeration oldDicKeys = oldDic.keys();
            while(oldDicKeys.hasMoreElements()) {
                Object currentOldDicKey = oldDicKeys.nextElement();

                //if the new dictionary has such an entry
                Object currentNewDicValue = newDic.get(currentOldDicKey);
                if(null != currentNewDicValue) {
                    Object currentOldDicValue = oldDic.get(currentOldDicKey);
                    if(currentNewDicValue.equals(currentOldDicValue)) {
                        continue;
                    } else {
                        //Now we need to determine if those objects are arrays
                        if(currentNewDicValue.getClass().isArray() && 
                           currentOldDicValue.getClass().isArray()) {
                            //We have an array so we need to compare their contents
                            int newDicArrayLength = Array.getLength(currentNewDicValue);
                            int oldDicArrayLength = Array.getLength(currentOldDicValue);
                            if(newDicArrayLength != oldDicArrayLength) {
                                return false;
                            }
                            for(int i = 0; i < oldDicArrayLength; ++i) {
                                if(!Array.get(currentNewDicValue, i).equals(Array.get(currentOldDicValue, i))) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                } else {
                    //The new dictionary does not have "oldKey->oldValue" association
                    return false;
                }
            }
            //if we have not failed this far it means that the dictionaries contain the exact same associations
            return true;
        }
    }
    
    /**
     * Determines if two string arrays have exactly the same elements no matter of their order.
     */
    public static boolean equalsIgnoreOrder (String [] array1, String [] array2) {
    	// The same reference, or both null, gives true, and a single null gives false. Each
    	// element of array1 is looked up in array2 by equals, and occurrence counts are not
    	// compared, so with equal lengths {"a","a"} and {"a","b"} also give true.
    	if (array1 == array2) {
    		return true;
    	}
    	
    	if (null == array1 || null == array2) {
    		return false;
    	}
    	
    	if (array1.length != array2.length) {
    		return false;
    	}
    	
    	for (int i = 0; i < array1.length; ++i) {
    		boolean found = false;
        	for (int ii = 0; ii < array2.length; ++ii) {
	        	if (array1 [i].equals (array2 [ii])) {
	        		found = true;
	        		break;
	        	}
        	}
        	if (!found) {
        		return false;
        	}
    	}
    	return true;
    }
    
    /**
     * Splites the arguments and returns string array of them. Each argument should be separated with a comma.
     */
    public static String [] split (String value) {
    	// Tokens are trimmed and empty ones dropped, so " a, ,b " gives {"a","b"}; null input, or
    	// a value with no tokens, gives null rather than an empty array.
    	if (null == value) {
    		return null;
    	}
    	
		StringTokenizer tokens = new StringTokenizer (value.trim (), ",");
		List tokenArray = new ArrayList ();
		
		while (tokens.hasMoreTokens ()) {
			String currentToken = tokens.nextToken().trim ();
			if (currentToken.length () > 0) {
				tokenArray.add (currentToken);
			}
		}
		
		if (tokenArray.isEmpty ()) {
			return null;
		}
		
		return (String []) tokenArray.toArray (new String [tokenArray.size ()]);
	}
    
    /**
     * Registered as the PowerMan service by postInit. A suspend stops the SSDP client and server
     * without byebye messages, and a resume restarts the server before the client. Both calls
     * return true when there is nothing to do and false when a start or stop throws, in which case
     * suspended keeps its old value.
     */
    public static class PowerManager implements PowerMan {

    	public final Object sync = new Object();

		public boolean doSuspend()  {
			// There is nothing to stop before postInit has finished or while already suspended.
			if(!postinit || suspended) {
				return true;
			}
			synchronized(sync){
			      try{
			      	if(ssdpClient != null) {
						ssdpClient.stopBundle();
			      	}
			      	if(ssdpServer != null) {
			      		boolean sendByeBye = false;//we do not want to send byebyes when suspended
						ssdpServer.stopBundle(sendByeBye); 
			      	}
				} catch(Exception e) {
					return false;
				}
				suspended = true;
    			return true;
			}
		}

		public boolean doResume() {
			// A resume acts only after a successful suspend.
			if(!suspended) {
	    			return true;
			}
			synchronized(sync){
				try{
					if(ssdpServer != null) {
						ssdpServer.startBundle();
					}
					if(ssdpClient != null) {
						ssdpClient.startBundle();
					}
				} catch(Exception e) {
					return false;
				}
				suspended = false;
				
    			return true;
			}
		}
	}
}
