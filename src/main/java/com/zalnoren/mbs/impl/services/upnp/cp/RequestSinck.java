package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.time.Time;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receive method invoked for each incoming message and is
 * responsible for parsing HTTP messages and interpreting their
 * content as SSDP messages.
 * 
 */
public class RequestSinck {
  
  /**
   * Indexes into Logger.dbgProps. Tracing happens only when Logger.DEBUG and the flag at that
   * index are both set.
   */
  private static int ___dbgindex            = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestSinck");
  private static int ___dbgindex_verbose    = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestSinck.VERBOSE");
   
  
  /**
   * Cache that holds the invalid locations to not waste time in retriving their
   * DCPD file several times. Maping NetIface -> 
   *    Maping URL -> the time the location is added to the cache
   */
  static Map invalidUrls = new HashMap(5);
  
  /**
   * As the start line of an HTTP message is not a header and is the same as the 
   * HTTP method to be used it can be put into the headers Map with such a key
   */
  private final static Object HTTP_MESSAGE_START_LINE_KEY = "start line key - http method String";
  
  /**
   * In some cases some of the advanced UPnP headers do not specify the prefix for their
   * custom nls value. 
   * In this cases we need to process the namespaces and see which of them
   * is the custom one.<br> 
   */
  private final static String UPNP_HTTP_EXT_DECLARATION_PREFIX = "\"http://schemas.upnp.org/upnp/1/0/\";";
  /**
   * The recommended headers from the UPnP specification as declared
   * in Statics.hdrs.
   */
  private final static Set UPNP_HTTP_HEADER_NAMES;

  private static final String REQUEST_PROCESSOR_NAME = "[UPnPDriver.ControlPoint] - RequestProcessor";

  static {
    // Sized to the header count with load factor 1, so filling the set never rehashes.
    UPNP_HTTP_HEADER_NAMES = new HashSet(Statics.hdrs.length, 1f);
    for (int i = 0; i < Statics.hdrs.length; i++) 
      UPNP_HTTP_HEADER_NAMES.add(Statics.hdrs[i]);
  }
  
  /**
   * Parses the incoming message.<br>
   * <p>If the message is of interest it will be processed further. The incoming messages
   * are of interest when they are:<br>
   * NOTIFY * HTTP/1.1 requests - are treated as SSDP messages.<br>
   * HTTP/1.1 200 OK - are treated as SSDP M-SEARCH result<p>
   * 
   * The thread that calls this method has a limited capacity as it processes all incoming messages 
   * @param req - the incoming message to parse and check
   */
  public static void parse(String req, InetAddress localAddress) {
    // After a general or SSDP server stop, incoming messages are dropped unparsed.
    if(Statics.generalStop || SSDPServer.stopped) {
      return;
    }
    
    if(Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
      Logger.trace(0, "RequestSinck.java", 51, "RequestSinck", "parse", new StringBuffer().append("will parse: \r\n").append(req).toString(), null);  //$NON-NLS-1$ //$NON-NLS-2$  
    }
    
    Map pheaders = parseHttpMessage(req);
    
    String messageStartLine = (String) pheaders.get(HTTP_MESSAGE_START_LINE_KEY);
    if(null == messageStartLine) {
      return;
    }
    
    // The start line was upper-cased during parsing, so this match ignores ASCII case but not
    // extra spaces. Any other line containing "200" anywhere counts as an M-SEARCH response; all
    // other messages are ignored.
    if (messageStartLine.equals("NOTIFY * HTTP/1.1")) { //$NON-NLS-1$
      //SSDP message
      parseNotify(pheaders, localAddress);
    } else if (-1 != messageStartLine.indexOf("200")) { //$NON-NLS-1$
      //SSDP M-SEARCH response
      parseHttpOK(pheaders, localAddress);
    }
  }
  
  /**
   * Cleanes the cache for invalid URLs for the given interface.
   * @param url - url to be clean
   */
  static void cleanInvalidURL(String url, InetAddress localAddress) {
    // An interface that never had a URL checked has no map, so there is nothing to remove.
    synchronized (invalidUrls) {
      Map urls = (Map) invalidUrls.get(localAddress);// for each netiface there is a map !
      if(urls == null) return;
      
      urls.remove(url);
    }
  }
  
  /**
   * Checks whether this is a local exported device i. e. this device
   * is directly run on this VM and has been processed by the
   * SSDPServer.
   * @param url String.
   * @return boolean
   */
  private static boolean isLocalExportedDevice(final String url) {
    boolean isLocal = false;
    if (url != null) {
      for (int i = 0; i < Shared.netInterfaces.length; i++) {
        // Prefix match against the HTTP server root of each interface; one match is enough. A null
        // URL is never local.
        isLocal = isLocal || url.startsWith(Shared.httpServer.getRoot(Shared.netInterfaces[i]));
      }
    }
    return isLocal;
  }
  
  /**
   * Parses the NOTIFY message and processes it further.
   * @param pheaders Map - the message headers
   */
  private static void parseNotify(Map pheaders, InetAddress localAddress) {
    // Without the thread pool, notifications are dropped before any header is read.
    if (Shared.tp == null)
      return;
    
    String location = (String) pheaders.get(Statics.hdrs[6]);

    if(Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
      //LOCATION
      Logger.trace(0, "RequestSinck.java", 87, "RequestSinck", "parseNotify", new StringBuffer().append("Location: ").append(location).toString(), null);  //$NON-NLS-1$  //$NON-NLS-2$
    }
    
    // the device is from our export
    if(isLocalExportedDevice(location)) return;
    
    String opp = (String) pheaders.get(Statics.hdrs[2]);
    //which notification is it
    String rd = (String) pheaders.get(Statics.hdrs[1]);
    if (rd == null || opp == null) 
      return;

    rd = Shared.toASCIIUpperCase(rd);
    
    String uuid = (String) pheaders.get(Statics.hdrs[3]);
    //its upnp:rootdevice, that can only be for the root dev, otherwise
    //the discovery will be performed twice - one for the upnp:rootdevice and the second for the device's uuid
    int separatorIndex = -1;
    // Only the upnp:rootdevice notification with a USN containing "::" is processed. Each device
    // sends several notifications, and handling all of them would discover it more than once.
    // "uuid:abc::upnp:rootdevice" gives the uuid "uuid:abc".
    if (!rd.equals("UPNP:ROOTDEVICE") //$NON-NLS-1$
        || null == uuid || -1 == (separatorIndex = uuid.indexOf("::"))) {   //$NON-NLS-1$
      return;
    }
    
    if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
      Logger.trace(0, "RequestSinck.java", 96, "RequestSinck", "parseNotify", "upnp:rootdevice - received. Request will be processed.", null);  //$NON-NLS-1$  //$NON-NLS-2$
    }
    //get the uuid from the USN value
    uuid = uuid.substring(0, separatorIndex).trim();
    opp = Shared.toASCIIUpperCase(opp);
    
    if (opp.equals("SSDP:BYEBYE")) { //$NON-NLS-1$
      processSSDPByeBye(pheaders, localAddress, uuid);
    } else if (opp.equals("SSDP:ALIVE")) { //$NON-NLS-1$
      addIt(uuid, pheaders, localAddress);
    }
  }
  
  /**
   * Checks whether the given uuid is in the process of registering from an SSDP:ALIVE message.
   * If it is then don't process the SSDP:BYE BYE as we want ot register it first.
   * This also prevents the register and unregister ping pong!
   * @param pheaders Map from headers for further processing
   * @param localAddress InetAddress the interface the request came from
   * @param uuid String the uuid of the device
   */
  private static void processSSDPByeBye(final Map pheaders, final InetAddress localAddress, final String uuid) {
    if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
      Logger.trace(0, "RequestSinck.java", 112, "RequestSinck", "processSSDPByeBye", //$NON-NLS-1$//$NON-NLS-2$
          new StringBuffer().append("ssdp:byebye for ").append(uuid).append(" received.").toString(), null);  //$NON-NLS-1$  //$NON-NLS-2$
    }
    
    boolean calledForRegister = false;
    synchronized (Statics.pendingIn) {
      // A byebye for a device still being registered only removes the pending registration and
      // starts no unregister. This avoids registering and unregistering the same device back and
      // forth.
      if (Statics.removePendingInRequest(uuid, null, localAddress)) {
        if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 115, "RequestSinck", "processSSDPByeBye", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer().append("Device ").append(uuid).append( //$NON-NLS-1$
              " is registering. Clean up after the registration.").toString(), null);  //$NON-NLS-1$
        }
        
        calledForRegister = true;
      }
    }
    
    if(!calledForRegister) {
      synchronized (Statics.pendingOut) {
        // already unregistering...
        if (Statics.pendingOut.get(uuid) == null) {
          Statics.pendingOut.put(uuid, uuid);
          RequestProcessor rp = (RequestProcessor) Statics.ssdp.rppool.getObject();
          rp.setRequest(pheaders, uuid, null, RequestProcessor.ACTION_OUT, localAddress);

          Shared.tp.execute(rp, REQUEST_PROCESSOR_NAME);
        } else if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 127, "RequestSinck", "processSSDPByeBye", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer().append("Remove already started for ").append(uuid).toString(), null);  //$NON-NLS-1$
        }
      }      
    }
  }

  /**
   * Checks whether the device with a certain UPnP Root device name (uuid name)
   * is recent, i. e. whether it has been transfered to the CP application in
   * the last <em>Statics.ignoreSSDPAliveFor</em> number of milliseconds.
   * @param Object uuid the device to be checked
   * @param InetAddress localAddress
   * @return boolean whether the device is recent
   */
  private static boolean checkIsRecent(Object uuid, InetAddress localAddress) {
    boolean isRecent = false;
    Cache lc = Statics.cache;
    if(lc != null) {
      CacheEntry en = lc.getCacheEntry(uuid);
      long now = Time.getTick();
      
      if (en != null) {
        boolean sameIface = localAddress.equals(en.getNetwrokInterface());
        // device will be ignored if it is on the same interface and was recently added
        isRecent = (now - en.getAddTime() < Statics.ignoreSSDPAliveFor && sameIface);
        if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 141, "RequestSinck", "checkIsRecent", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer( "Device is on the same interface " ).append( sameIface ).toString());
        }
        if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 142 , "RequestSinck", "checkIsRecent", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer().append("checkIsRecent add time: ").append( //$NON-NLS-1$
              en.getAddTime()).append(" current time: ").append(now) //$NON-NLS-1$
              .append(" diff ").append(now - en.getAddTime()).append(". isRecent ").append(isRecent).toString(), null);  //$NON-NLS-1$
        }
      }
      
    } else {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 146, "RequestSinck", "checkIsRecent", "Statics.cache is null!");  //$NON-NLS-1$  //$NON-NLS-2$
      }
    }
    
    return isRecent;
  }
  
  /**
   * Adds a given device from a given location to the waiting list to be transferred
   * to the CP application. If too many devices are currently being transferred 
   * the request is queued in {@link Statics#waitingRequests}. The method does not block!
   * @param uuid String
   * @param pheaders Map
   * @param localAddress InetAddress
   */
  private static void addIt(String uuid, Map pheaders, InetAddress localAddress) {
    // The whole check-and-register runs under the pendingIn lock, which processSSDPByeBye also
    // takes. So a byebye sees either no pending entry or a complete one, never half a
    // registration.
    synchronized (Statics.pendingIn) {
      //the same device with the same URL is not processed twice
      String url = registerPendingInRequestUrl(uuid, pheaders, localAddress);
      if(null == url) {
        return;
      }
      
      // Without the SSDP pool or queue, the registration just made is undone, so a later
      // ssdp:alive for the same device and URL is not refused as already pending.
      if (Statics.ssdp == null || Statics.ssdp.rppool == null || Statics.waitingRequests == null) {
        cleanInvalidURL(url, localAddress);
        Statics.removePendingInRequest(uuid , url, localAddress );
        return;
      }
      RequestProcessor rp = (RequestProcessor) Statics.ssdp.rppool.getObject();
      rp.setRequest(pheaders, uuid, url, RequestProcessor.ACTION_IN, localAddress);
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 162, "RequestSinck", "addIt", //$NON-NLS-1$//$NON-NLS-2$
            new StringBuffer().append("Currently processing ").append(Statics.waitingRequestsCount ).append(" requests.").toString(), null);
      }
      // The count is raised in both branches, so it counts running plus queued requests. The first
      // 32 run at once; with 32 already counted, the next one is queued and the count becomes 33.
      if(Statics.waitingRequestsCount < 32L) {
        Statics.waitingRequestsCount ++;
        if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 165, "RequestSinck", "addIt", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer().append("Start adding ").append(uuid).toString(), null);  //$NON-NLS-1$
        }
        Shared.tp.executeNoDelay(rp, 6, REQUEST_PROCESSOR_NAME);
      } else {
        Statics.waitingRequestsCount ++;          
        if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "RequestSinck.java", 170, "RequestSinck", "addIt", //$NON-NLS-1$//$NON-NLS-2$
              new StringBuffer().append("Wait before adding ").append(uuid) //$NON-NLS-1$
              .append(". Too many concurrent requests").toString(), null);  //$NON-NLS-1$
        }
        // The queue has its own lock, separate from pendingIn, because other code reads it under
        // WAITING_REQUESTS_SYNC.
        synchronized (Statics.WAITING_REQUESTS_SYNC) {
          if(Statics.waitingRequests == null) {
            Statics.waitingRequests = new ArrayList(2);
          }
          Statics.waitingRequests.add(rp);
        }
      }
    }
  }
  
  /**
   * Registers the pending in request for the given uuid and the
   * URL from its LOCATION header.
   * @param uuid String uuid of the device
   * @param pheaders Map The headers from the pending ssdp:alive request
   * @param localAddress The interface that this pending request has come from
   * @return String the URL used for that uuid name
   */
  private static String registerPendingInRequestUrl(String uuid, Map pheaders, InetAddress localAddress) {
    String url = (String) pheaders.get(Statics.hdrs[6]);
    if(!isValidURL(url, localAddress)) {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 191, "RequestSinck", "registerPendingInRequestUrl", "Device url is invalid.", null);  //$NON-NLS-1$//$NON-NLS-2$
      }
      return null;
    }
    
    if(checkIsRecent(uuid, localAddress)) {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 195, "RequestSinck", "registerPendingInRequestUrl", "Device was recently announced.", null);  //$NON-NLS-1$//$NON-NLS-2$
      }
      return null;
    }
    
    if (!Statics.devFilter.isDeviceAcceptedByFilters(uuid)) {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 199, "RequestSinck", "registerPendingInRequestUrl", "Device is not accepted by the filter.", null);  //$NON-NLS-1$//$NON-NLS-2$ 
      }
      // A device rejected by the filters has its URL removed from the invalid cache.
      cleanInvalidURL(url, localAddress);
      return null;
    } 
    
    url = url.trim();
    if(!Statics.addPendingInRequest( uuid , url , localAddress )) {
      if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestSinck.java", 205, "RequestSinck", "registerPendingInRequestUrl", "Already processing this device with this URL.", null);  //$NON-NLS-1$//$NON-NLS-2$
      }
      return null;
    }
    
    return url;
  }

  /**
   * Checks whether the URL is valid.<br>
   * To be more exact the checks are assuring that:
   * <ul>
   *   <li>the URL is not stored as invalid for this interface within the last
   *   Statics.ignoreInvalidDCPDLocationFor milliseconds
   * </ul>
   * @param url String The URL is going to be validated
   * @param localAddress InetAddress The interface that the URL was retrieved from
   * @return boolean true is the URL is valid false otherwise
   */
  private static boolean isValidURL(String url, InetAddress localAddress) {
    boolean isValidURL = false;
    
    if(url != null) {
      synchronized (invalidUrls) {
        Map urls = (Map) invalidUrls.get(localAddress);// for each netiface there is a map
        // The per-interface map is created on the first lookup, so invalidUrls gains one entry for
        // every interface that has sent a URL.
        if(urls == null) {
          urls = new HashMap(5);
          invalidUrls.put(localAddress, urls);
        }
        
        Long invalidSince = (Long) urls.get(url);
        if(invalidSince != null) {
          // An expired entry counts as valid again but stays in the map. With a window of 60000,
          // an entry stored at tick 10000 blocks the URL until tick 70000.
          if(Time.getTick() - invalidSince.longValue() < Statics.ignoreInvalidDCPDLocationFor) {
            if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
              Logger.trace(0, "RequestSinck.java", 223, "RequestSinck", "checkURL", //$NON-NLS-1$  //$NON-NLS-2$ 
                  new StringBuffer().append("Device for URL '").append(url) //$NON-NLS-1$
                  .append("' has not been added for ").append(Statics.ignoreInvalidDCPDLocationFor).append(" milliseconds. Will ignore this URL.").toString(), null);  //$NON-NLS-1$
            }
          } else {
            isValidURL = true;
          }
        } else {
          isValidURL = true;
        }
      }
    }
    
    return isValidURL;
  }
  
  /**
   * Parses the HTTP OK msg and processes it further.
   * @param pheaders Map - the message headers
   */
  private static void parseHttpOK(Map pheaders, InetAddress localAddress) {
    // Devices exported by this VM are skipped here too, by the same prefix test as
    // isLocalExportedDevice.
    String location = (String) pheaders.get(Statics.hdrs[6]);
    if(location != null) {
      boolean isLocal = false;
      for (int i = 0; i < Shared.netInterfaces.length; i++) {
        isLocal = isLocal || location.startsWith(Shared.httpServer.getRoot(Shared.netInterfaces[i]));
      }
      if (isLocal) {
        return;
      }
    }
    
    // Responses are classified by Statics.hdrs[8], and NOTIFY by Statics.hdrs[1]. A response is
    // never treated as a byebye; every matching one goes to addIt.
    String opp = (String) pheaders.get(Statics.hdrs[8]);
    if (null == opp) {
      return;
    }
    opp = Shared.toASCIIUpperCase(opp);
    
    String uuid = (String) pheaders.get(Statics.hdrs[3]);
    //its upnp:rootdevice, that can only be for the root dev, otherwise
    //the discovery will be performed twice - one for the upnp:rootdevice and the second for the device's uuid
    if (opp.equals("UPNP:ROOTDEVICE") && null != uuid) {  //$NON-NLS-1$
      // Unlike NOTIFY, a response whose USN lacks "::" is still accepted, and the whole USN is
      // used as the uuid.
      int separatorIndex = uuid.indexOf("::");  //$NON-NLS-1$
      if(-1 != separatorIndex) {
        uuid = uuid.substring(0, separatorIndex);
      }
      addIt(uuid.trim(), pheaders, localAddress);
    }

  }
  
  /**
   * Parses HTTP like messages with UPnP specific headers. The method does not parse the incoming message
   * in a compliance to RFC 2616: several line separators are tried in turn until
   * headers are found.
   * @param httpMessage String the HTTP message to be parsed
   * @return Map a hash containing all the UPnP specific headers as defined by the DA.
   */
  private static Map parseHttpMessage(String httpMessage) {
    Map parsedMessage = new HashMap();
    
    // The start line must end in "\r\n". A message without it, or one beginning with it, gives an
    // empty map, and parse then drops it for lack of a start line.
    int valueEndIndex = httpMessage.indexOf("\r\n");
    if(valueEndIndex <= 0) {
      return parsedMessage;
    }

    String startLine = httpMessage.substring(0, valueEndIndex).trim();
    if(0 == startLine.length()) {
      return parsedMessage;
    }
    
    // Here we have an upper case method!    
    parsedMessage.put(RequestSinck.HTTP_MESSAGE_START_LINE_KEY, Shared.toASCIIUpperCase(startLine));
    
    // A message that ends right after the start line has no headers to parse.
    int currentHeaderBeginIndex = valueEndIndex + "\r\n".length();
    if (currentHeaderBeginIndex == httpMessage.length()) {
      return parsedMessage;
    } 
    
    int parsedMessageSize = parsedMessage.size();
    parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\r\n");
    // Each weaker separator is tried only if the previous pass added no header. The size is taken
    // after the start line was stored, so a single header found by "\r\n" stops the fallback, even
    // if the remaining lines use another separator.
    if(parsedMessageSize == parsedMessage.size()) {
      parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\n");
      if(parsedMessageSize == parsedMessage.size()) {
        parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\r");
        if(parsedMessageSize == parsedMessage.size()) {
          parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\n\r");
        }
      }
    }
    
    fixNLSHeader(parsedMessage);

    return parsedMessage;
  }
  
  /**
   * Tries to find the headers in the message separated by the given headerSeparator.
   * @param parsedMessage Map
   * @param httpMessage String
   * @param beginIndex int
   * @param headerSeparator String
   */
  private static void parseHttpMessageHeaders(Map parsedMessage, String httpMessage, int beginIndex, String headerSeparator) {
    int currentHeaderEndIndex = -1;
    while (-1 != 
      (currentHeaderEndIndex = findHeaderValueEndIndex(httpMessage, beginIndex, headerSeparator))) {
          
      parseMessageHeader(httpMessage, beginIndex, currentHeaderEndIndex, parsedMessage);
      
      // The next header starts right after the separator. A last header with no trailing separator
      // is never parsed, because the search then returns -1: in "A: 1\r\nB: 2" only A is kept.
      beginIndex = currentHeaderEndIndex + headerSeparator.length();
    }
  }
  
  /**
   * <strong>This method modifies parsedMessage object!</strong>
   * Uses the information in the UPnP Namespaces message header and tries to locate the
   * custom namespace for the NLS value.<br>
   * @param parsedMessage the already parsed message map
   */
  private static void fixNLSHeader(Map parsedMessage) {
    String optHeaderValue = (String) parsedMessage.get(Statics.hdrs[10]);
    if(null != optHeaderValue && optHeaderValue.startsWith(RequestSinck.UPNP_HTTP_EXT_DECLARATION_PREFIX)) {
      // The namespace after "ns=" runs to the end of the header value. It is upper-cased and
      // "-NLS" is appended, so a value ending "ns=01" moves the header "01-NLS" to the
      // Statics.hdrs[11] key.
      int nsKeyIndex = optHeaderValue.indexOf("ns", RequestSinck.UPNP_HTTP_EXT_DECLARATION_PREFIX.length());  //$NON-NLS-1$
      if(-1 == nsKeyIndex) {
        return;
      }
      int nsEqualsIndex = optHeaderValue.indexOf('=', nsKeyIndex);
      if(-1 == nsEqualsIndex) {
        return;
      }
      String ns = Shared.toASCIIUpperCase(optHeaderValue.substring(nsEqualsIndex + 1).trim());
      Object nlsValue = parsedMessage.remove(ns.concat("-NLS")); //$NON-NLS-1$
      if(null != nlsValue) {
        parsedMessage.put(Statics.hdrs[11], nlsValue);
      }
    }
  }
  

  /**
   * Parses a UPnP HTTP Header.
   * @param httpMessage - message to be parsed
   * @param headerBeginIndex - from index
   * @param headerEndIndex - to index
   * @param parsedHeaders - map to put the parsed headers to
   */
  private static void parseMessageHeader(String httpMessage, int headerBeginIndex, int headerEndIndex, Map parsedHeaders) {
    // A colon found past the header end belongs to a later line, so a header without a colon is
    // skipped rather than split wrongly.
    int separatorIndex = httpMessage.indexOf(':', headerBeginIndex);
    if (-1 == separatorIndex || separatorIndex >= headerEndIndex) {
      return;
    }
    String headerName = Shared.toASCIIUpperCase(httpMessage.substring(headerBeginIndex, separatorIndex).trim());
    // Only names listed in Statics.hdrs, or ending in Statics.hdrs[11], are kept. Names are
    // upper-cased, so every lookup must use upper-case keys. A repeated header overwrites the
    // earlier value.
    if (!UPNP_HTTP_HEADER_NAMES.contains(headerName) && !headerName.endsWith(Statics.hdrs[11])) {
        return;
    }
    int headerValueStartIndex = separatorIndex + 1;
    // All control characters and spaces after the colon are skipped. An empty value is not stored,
    // so it reads as null, just like an absent header.
    for(; headerValueStartIndex < headerEndIndex
          && httpMessage.charAt(headerValueStartIndex) <= ' '; ++headerValueStartIndex) {};

    String headerValue = null;
    if(headerValueStartIndex < headerEndIndex) {
      headerValue = httpMessage.substring(headerValueStartIndex, headerEndIndex).trim();
    }
    if( null != headerValue && headerValue.length() > 0) {
      parsedHeaders.put(headerName, headerValue);
    }
    return;
  }
  
  /**
   * Used to parse a HTTP like message for headers. Those headers may be multi-line.
   * The implementation of this method requires that the message will be here in memory. 
   * @param httpMessage String the HTTP message to parse
   * @param beginIndex int the begin index for the method
   * @param headerSeparator String the header and value separator
   * @return int the end index, or -1 if no separator is found
   */
  private static int findHeaderValueEndIndex(String httpMessage, int beginIndex, String headerSeparator) {
    for (;;) {
      // find the first header end index
      int endIndex  = httpMessage.indexOf(headerSeparator, beginIndex);
      if(-1 == endIndex) {
        return -1;
      }
      
      /*
       * check if the entry is multi line. There should be tab or space just 
       * after the separator when the value of the header continues on the next line.
       */
      
      int charIndexAfterEnd = endIndex + headerSeparator.length();
      if(charIndexAfterEnd >= httpMessage.length()) {
        // end index found
        return endIndex;
      }
      
      char charAfterEndIndex = httpMessage.charAt(charIndexAfterEnd);
      // A tab or space right after the separator marks a folded header, so the search resumes past
      // it and the returned end spans every folded line. The inner separator stays inside the
      // value: "ST: a\r\n b\r\nX" yields the value "a\r\n b".
      if('\t' == charAfterEndIndex || ' ' == charAfterEndIndex) {
        // this is a multi line header
        beginIndex = charIndexAfterEnd;
      } else {
        // end index found
        return endIndex;
      }
    }
  }

}
