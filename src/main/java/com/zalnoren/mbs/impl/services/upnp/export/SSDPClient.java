/*
 * Exports local UPnP devices over SSDP and answers multicast M-SEARCH requests for them.
 * startBundle sets up the shared cache, event manager, control manager, request parser pool and
 * HTTP handlers, then imports the services to be exported; stopBundle undoes this. export
 * validates a root device and its embedded devices, adds them to the cache and runs a pooled
 * RequestParser once on the calling thread. cancelExport drops the device's subscribers, runs a
 * parser with different flags, then removes the devices from the cache. Incoming search requests
 * reach parse and run on the shared thread pool, and genSID builds subscription ids.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.MulticastRequestProcessor;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.osgi.service.upnp.UPnPException;

public class SSDPClient implements MulticastRequestProcessor
{
  /**
   * Index into Logger.dbgProps; every trace call in this class checks it together with
   * Logger.DEBUG.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.export.SSDPClient");
  
  /**
   * Only genSID draws from this generator, for the random middle parts of subscription ids.
   */
  private static Random rand = new SecureRandom( );

  static public final String DEBUGB = "[UPnPDriver.Export] - ";
  
  public static Cache cache          = null;
  /**
   * Within this class it is only emptied in stopBundle.
   */
  static final Hashtable processingRootDevices    = new Hashtable( 5 );

  private static final String PARSING_REQUEST_NAME_PREFIX = "[UPnPDriver.Export] - Search Request Parser. Parsing Request From ";


  /**
   * Event Manager is used to manage the subscribers to the
   * services.
   */
  public static EventManager     evman = null;
  public static ControlManager  ctrlMan = null;
  public static ObjectPool rqPool;
  /**
   * Imports the UPnP services to be exported.
   */
  public static ServiceImporter si = null;
  public static final String MSEARCH = "M-SEARCH * HTTP/1.1";

  public boolean started = false;
  /**
  * The default max age for advertised UPnP Device or UPnP Root Device
  */
  public final static long MAX_AGE_DEF_VAL = 1800;
  public static long maxAge                = MAX_AGE_DEF_VAL;

  public final static int REANOUNCE_BEFORE_PERCENT_DEF_VAL = 10;
  public static int reanounceBeforePercent = REANOUNCE_BEFORE_PERCENT_DEF_VAL;

  /**
   * Milliseconds before expiry at which a device is advertised again: with the defaults, 1800 s *
   * 10 / 100 = 180 s, stored as 180000.
   */
  public static long reanounceBefore       = (maxAge * reanounceBeforePercent / 100) * 1000;

  /**
   * Multicast port for each network interface
   */
  static int PORTS[] = null;

  /**
   * Start Exporter
   */
  public void startBundle( ) throws IOException, UPnPException
  {
    // One port per network interface, in the same order as Shared.netInterfaces, so the arrays can
    // be passed side by side to RequestParser.setRequest.
    PORTS = new int[Shared.netInterfaces.length];
    for(int i = 0; i < PORTS.length; i++)
    {
      PORTS[i] = Shared.multicastPort;
    }
    // The pooled parsers are shared by export, cancelExport and parse, which all take one with
    // getObject and hand the pool back to it through setRequest.
    rqPool = new ObjectPool( new RequestParser(), 2, 4, 2);
    cache          = new Cache(Shared.upnpExecContext );
    evman        = new EventManager(Shared.upnpExecContext);
    ctrlMan       = new ControlManager(); 

    // The current value is passed to Shared.parseLong as the second argument, so a missing or
    // unreadable property can leave the default in place.
    maxAge = Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.em.max_age", null), maxAge);
    // The property gives the share of max age that passes before readvertising, so the stored
    // value is its complement: a property value of 80 gives 100 - 80 = 20 percent.
    reanounceBeforePercent = 100 - (int)Shared.parseLong(PropertiesAccess.getProperty("mbs.upnp.em.readvertise_timeout", null), 100 - reanounceBeforePercent);
    // Recomputed here because the static initialiser ran with the defaults; with max age 1800 and
    // 20 percent this is 360 * 1000 = 360000 ms.
    reanounceBefore = (maxAge * reanounceBeforePercent / 100) * 1000;

    // One handler instance serves all five HTTP methods.
    HttpHandler httpHandler = new HttpHandler();
    Shared.httpServer.addHandler(httpHandler, "GET");
    Shared.httpServer.addHandler(httpHandler, "POST");
    Shared.httpServer.addHandler(httpHandler, "M-POST");
    Shared.httpServer.addHandler(httpHandler, "SUBSCRIBE");
    Shared.httpServer.addHandler(httpHandler, "UNSUBSCRIBE");

    // Services are imported last: export returns at once while cache is null, so cache, evman and
    // the timing values must already be set.
    si = new ServiceImporter(this, Shared.bc );
    si.importAllServices();

    started = true;
  }

  /**
   * Stop Exporter
   */
  public void stopBundle( )
  {
    // Handlers are removed by method name only, matching the five registered in startBundle.
    Shared.httpServer.removeHandler("GET");
    Shared.httpServer.removeHandler("POST");
    Shared.httpServer.removeHandler("M-POST");
    Shared.httpServer.removeHandler("SUBSCRIBE");
    Shared.httpServer.removeHandler("UNSUBSCRIBE");

    si.ungetServices( );
    si = null;

    // Both managers are terminated before their static references are cleared; export and
    // cancelExport copy these references into locals and return early on null.
    cache.terminate( );   
    evman.terminate( );
    processingRootDevices.clear( );

    ctrlMan = null; 

    cache = null;
    evman = null;
    // parse checks this flag, so search requests arriving after this point are ignored. PORTS and
    // rqPool keep their values.
    started = false;
  }

  /**
   * Validates the root device and each device one level below it; embedded devices of embedded
   * devices are not visited here.
   */
  private void checkRootDeviceIntegrity( ExportedDevice rootDevice ) throws UPnPException
  {
    checkDeviceIntegrity( rootDevice );
    ExportedDevice[] embDevices = rootDevice.getEmbeddedDevices( );
    if ( embDevices != null && ( embDevices.length > 0 ) )
    {
      for ( int i = 0; i < embDevices.length; i++ )
        checkDeviceIntegrity( embDevices[ i ] );
    }
  }

  private String getInvalidDeviceMessageBegin( ExportedDevice device )
  {
    return new StringBuffer( )
                  .append( "The UPnP Device described by the OSGi Service" )
                  .append( device.getServiceReferance( ) )
                  .toString( );
  }

  /**
   * Checks the device type, the standard description properties, the UDN, the UPC and each
   * service. Each rule passes a required flag, a maximum length and whether an over-long value is
   * an error to checkProperty. The first failing rule throws UPnPException with
   * DEVICE_INTERNAL_ERROR.
   */
  private void checkDeviceIntegrity( ExportedDevice device ) throws UPnPException
  {
    Map props = device.getDefaultProperties( );
    String tmp;
    tmp = device.getDeviceType( );
    checkProperty( device, "UPnP.device.type", tmp, true, 65, true);
    tmp = (String)props.get( "UPnP.device.friendlyName" );
    checkProperty( device, "UPnP.device.friendlyName", tmp, true, 64, false );

    tmp = (String)props.get( "UPnP.device.manufacturer" );
    checkProperty( device, "UPnP.device.manufacturer", tmp, true, 64, false );
    tmp = (String)props.get( "UPnP.device.manufacturerURL" );
    checkProperty( device, "UPnP.device.manufacturerURL", tmp, false, Integer.MAX_VALUE, false );
    tmp = (String)props.get( "UPnP.device.modelDescription" );
    checkProperty( device, "UPnP.device.modelDescription", tmp, false, 128, false );
    tmp = (String)props.get( "UPnP.device.modelName" );
    checkProperty( device, "UPnP.device.modelName", tmp, true, 32, false );
    tmp = (String)props.get( "UPnP.device.modelNumber" );
    checkProperty( device, "UPnP.device.modelNumber", tmp, false, 32, false );
    tmp = (String)props.get( "UPnP.device.modelURL" );
    checkProperty( device, "UPnP.device.modelURL", tmp, false, Integer.MAX_VALUE, false );
    tmp = (String)props.get( "UPnP.device.serialNumber" );
    checkProperty( device, "UPnP.device.serialNumber", tmp, false, 64, false );
    tmp = (String)props.get( "UPnP.device.UDN" );
    checkProperty( device, "UPnP.device.UDN", tmp, true, Integer.MAX_VALUE, false );
    // tmp cannot be null here, because UDN is required and checkProperty has already thrown for a
    // null or empty value.
    if ( !tmp.startsWith( "uuid:" ) )
    {
      throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                               new StringBuffer( )
                                      .append( getInvalidDeviceMessageBegin( device ) )
                                      .append( " has invalid UDN. The UDN must begin with \"uuid:\"" )
                                      .toString( ) );
    }
    tmp = (String)props.get( "UPnP.device.UPC" );
    // An empty or missing UPC is accepted; a present one must be at most 12 characters and
    // accepted by Long.parseLong.
    checkProperty( device, "UPnP.device.UPC", tmp, false, 12, true);
    if ( tmp != null )
    {
      try
      {
        Long.parseLong( tmp );
      }
      catch ( NumberFormatException nfe )
      {
        throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                 new StringBuffer( )
                                        .append( getInvalidDeviceMessageBegin( device ) )
                                        .append( " has invalid UPC must be all numeric" )
                                        .toString( ) );
      }
    }
    ExportedService[] services = device.getServices( );
    if ( services != null && ( services.length > 0 ) )
    {
      // Tracks service ids already seen in this device, so a duplicate id throws. Ids are only
      // compared within one device.
      Hashtable ids = new Hashtable( services.length );
      for ( int i = 0; i < services.length; i++ )
      {
        ExportedService service = services[ i ];
        String type = service.getType( );
        checkProperty( device, "Service Type", type, true, Integer.MAX_VALUE, false );
        // Limits the text before the last colon, not the whole type. In
        // "urn:schemas-upnp-org:service:Dimming:1" the last colon is at index 36, which passes.
        if ( type.lastIndexOf( ':' ) > 64 )//Max Value for the service type part
        {
          throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                   new StringBuffer( )
                                          .append( getInvalidDeviceMessageBegin( device ) )
                                          .append( " has invalid propery \"Service Type\"" )
                                          .append( ": the length is more then " )
                                          .append( 64 )
                                          .append( " chars" )
                                          .toString( ) );
        }
        String id = service.getID( );
        checkProperty( device, "Service Id", id, true, 64, true );
        if ( ids.get( id ) != null )
        {
          throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                   new StringBuffer( )
                                          .append( getInvalidDeviceMessageBegin( device ) )
                                          .append( " has invalid propery \"Service Id\"" )
                                          .append( ": the Service Id '" )
                                          .append( id )
                                          .append( "' is not unique!" )
                                          .toString( ) );
        }
        ids.put( id, id );
        // Each service must declare at least one state variable, and each variable name must be
        // non-empty. Names longer than 32 characters pass, because the exception flag is false.
        if ( ( service.getServiceStateVariables( ) == null ) || ( service.getServiceStateVariables( ).length <= 0 ) )
        {
          throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                   new StringBuffer( )
                                          .append( getInvalidDeviceMessageBegin( device ) )
                                          .append( " has invalid propery \"SSV\"" )
                                          .append( ": the Service with id '" )
                                          .append( id )
                                          .append( "' has not definet at least one variable" )
                                          .toString( ) );
        }
        for ( int j = 0; j < service.getServiceStateVariables( ).length; j++ )
        {
          ServiceStateVariable var = service.getServiceStateVariables( )[ j ];
          checkProperty( device, "UPnP State Variable Name", var.getName( ), true, 32, false );
        }
      }
    }

  }

  /**
   * A null or empty value throws only when required; otherwise it passes. A value longer than
   * maxLength throws only when exception is true. With exception false a 70-character friendly
   * name passes even though the limit is 64.
   */
  private void checkProperty( ExportedDevice device, String name, String value, boolean required, int maxLength, boolean exception ) throws UPnPException
  {
    if ( value == null || value.length( ) <= 0 )
    {
      if ( required )
        throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                                     new StringBuffer( )
                                                            .append( getInvalidDeviceMessageBegin( device ) )
                                                            .append( " has not secified the required property \"" )
                                                            .append( name )
                                                            .append( "\"" )
                                                            .toString( ) );
      return;
    }
    if ( value.length( ) > maxLength )
    {
      if ( exception )
        throw new UPnPException( UPnPException.DEVICE_INTERNAL_ERROR,
                                 new StringBuffer( )
                                        .append( getInvalidDeviceMessageBegin( device ) )
                                        .append( " has invalid propery \"" )
                                        .append( name )
                                        .append( "\"" )
                                        .append( ": the length is more then " )
                                        .append( maxLength )
                                        .append( " chars" )
                                        .toString( ) );
      return;
    }
  }

  /**
   * Start Exporting device
   *
   * @param rootDevice   Root device
   */
  void export( ExportedDevice rootDevice ) throws UPnPException
  {
    if(Logger.DEBUG && Logger.dbgProps[___dbgindex])
    {
      Logger.trace( 0, "SSDPClient.java", 234, "SSDPClient", "export", "Exporting: " + rootDevice.getUDN(),null);
    }
    // The static field is read once into a local, because stopBundle may set it to null while this
    // method runs.
    Cache cacheLocal = cache;
    if(null == cacheLocal)
    {
      return;
    }

    checkRootDeviceIntegrity( rootDevice );
    // The root device goes into the cache before its embedded devices, and all of them are cached
    // before the parser runs.
    cacheLocal.add(rootDevice );
    ExportedDevice[] devs = rootDevice.getEmbeddedDevices( );
    if ( devs != null && ( devs.length > 0 ) )
    {
      for ( int i = 0; i < devs.length; i++ )
      {
        cacheLocal.add(devs[ i ] );
      }
    }
    // Unlike parse, the parser runs synchronously on this thread and is cleared afterwards,
    // whether it finished or threw.
    RequestParser rq = (RequestParser)rqPool.getObject();
    try
    {
      rq.setRequest( rootDevice.getUDN( ),
                              Shared.netInterfaces, Shared.upnpChannels, PORTS,
                              false, true, true, rqPool, "");
      rq.run( );
      rq.clear();
    }
    catch(Exception e)
    {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace( 0, "SSDPClient.java", 262, "SSDPClient", "export", "An error while exporting: " + rootDevice.getUDN(), e);
      }
      rq.clear();
    }
  }

  /**
   * Stop exporting
   */
  void cancelExport( ExportedDevice rootDevice )
  {
    if(Logger.DEBUG && Logger.dbgProps[___dbgindex])
    {
      Logger.trace( 0, "SSDPClient.java", 268, "SSDPClient", "cancelExport", "Cancel export for: " + rootDevice.getUDN(),null);
    }
    Cache cacheLocal = cache;
    EventManager eventManagerLocal = evman;
    // Returns without doing anything once stopBundle has cleared either manager.
    if(null == eventManagerLocal || null == cacheLocal)
    {
      return;
    }
    
    // Remove all subcribers for the device's services
    eventManagerLocal.removeDevicesSubscribers(rootDevice);

    // The devices are still in the cache while this parser runs; they are removed only after it
    // has finished or failed.
    RequestParser rq = (RequestParser)rqPool.getObject();
    try
    {
      rq.setRequest( rootDevice.getUDN( ),
                              Shared.netInterfaces, Shared.upnpChannels, PORTS,
                              true, true, false, rqPool, "");
      rq.run( );    
      rq.clear();
    }
    catch(Exception e)
    {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace( 0, "SSDPClient.java", 290, "SSDPClient", "cancelExport", "An error while canceling export: " + rootDevice.getUDN(), e);
      }
      rq.clear();
    }

    // Embedded devices are removed before the root device, the reverse of the order in export.
    ExportedDevice[] devs = rootDevice.getEmbeddedDevices( );
    if ( devs != null && ( devs.length > 0 ) )
    {
      for ( int i = 0; i < devs.length; i++ )
      {
        cacheLocal.remove(devs[ i ] );
      }
    }
    cacheLocal.remove(rootDevice );
  }
/**
 * Keys of the form "host:port" for search requests handed to the thread pool; a request from a
 * sender whose key is present is dropped.
 */
static Hashtable lastRequests = new Hashtable(20);
  public void parse(String req, InetAddress iface, InetAddress target, int port)
  {
    // Requests arriving before startBundle completes or after stopBundle, requests not starting
    // with "M-SEARCH", and requests with a null sender are all ignored.
    if(started && req.startsWith("M-SEARCH") )
    {
       if(target != null )
       {
          String requestKey = target.getHostAddress() + ":" +port;
          // Only one search request per sender address and port is processed at a time
          if( lastRequests.get(requestKey) == null)
          {
            // The key is stored before the parser is queued. It is also passed to setRequest, and
            // this method never removes it.
            lastRequests.put(requestKey,requestKey);
            RequestParser rq = (RequestParser)rqPool.getObject();

            try
            {
              // Each request is handled for a single interface, sender and port, so each array
              // holds one element.
              rq.setRequest(req, new InetAddress[]{iface}, new InetAddress[]{target}, new int[]{port}, false,false,false,rqPool, requestKey);
              Shared.tp.execute(rq, PARSING_REQUEST_NAME_PREFIX.concat(requestKey));
            }
            catch(Exception e)
            {
              if(Logger.DEBUG && Logger.dbgProps[___dbgindex])
              {
                Logger.trace( 0, "SSDPClient.java", 325, "SSDPClient", "parse", "An error while parsing request from: "+ requestKey, e);
              }
              rq.clear();
            }
          }
       }
    }
  }

  /**
   * Generates a Subscription Id value from the identity hash codes
   * of the device and the service and random bytes.
   *
   * @param device  device object
   * @param service service object
   */
  public static String genSID( Object device, Object service )
  {
    // The same two-byte buffer is refilled before each random group, so every group is drawn
    // fresh.
    byte[] tmpBytes = new byte[2];
    StringBuffer sid = new StringBuffer( );
    appendHex( sid, System.identityHashCode( device ) );
    sid.append( '-' );
    rand.nextBytes( tmpBytes );
    addByteArr( sid, tmpBytes );
    sid.append( '-' );
    rand.nextBytes( tmpBytes );
    addByteArr( sid, tmpBytes );
    sid.append( '-' );
    rand.nextBytes( tmpBytes );
    addByteArr( sid, tmpBytes );
    sid.append( '-' );
    appendHex( sid, System.identityHashCode( service ) );
    rand.nextBytes( tmpBytes );
    addByteArr( sid, tmpBytes );

    return sid.toString( );
  }

  private static void addByteArr( StringBuffer sid, byte[] tmpBytes )
  {
    appendHex( sid, tmpBytes[0] );
    appendHex( sid, tmpBytes[1] );
  }

  /**
   * Left-pads the hex form of an int to 8 digits by inserting zeros where the number began. For
   * example, 0x1A2B becomes "00001A2B". A negative int already gives 8 digits, such as "FFFFFFFF"
   * for -1.
   */
  private static void appendHex( StringBuffer sid, int num )
  {
    int length = sid.length( );
    sid.append( Integer.toHexString( num ).toUpperCase( ) );
    int dif = sid.length( ) - length;
    if ( dif < 8 )
    {
      for ( int i = 0; i < 8 - dif; i++ )
        sid.insert( length, '0' );
    }
  }
  private static void appendHex( StringBuffer sid, byte num )
  {
    int length = sid.length( );
    // Masking with 0xFF turns a negative byte into 0..255, so -1 gives "FF" rather than eight
    // digits. The hex text is always one or two digits, so at most one zero is inserted: 5 becomes
    // "05".
    sid.append( Integer.toHexString( num & 0xFF ).toUpperCase( ) );
    int dif = sid.length( ) - length;
    if ( dif < 2 )
    {
        sid.insert( length, '0' );
    }
  }
}
