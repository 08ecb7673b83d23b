/*
 * Fetches UPnP device and service description documents over HTTP and reads them, with a streaming
 * XMLParser, into DeviceProp, ServiceProp, ActionProp, ArgumentProp, SSVProp and IconProp objects.
 * It also reads event, action invocation, action response and state-variable query bodies into
 * maps supplied by the caller. On the device path, parseDeviceDescription reads the root document
 * through the recursive dcpdReadTag and resolves URLs with fixUrls and getUrl. getScpds then
 * fetches each service's SCPD through parseScpd and scpdReadTag. Every reader walks the token
 * stream with the same tag, ns, props and data buffers and skips elements it does not use with
 * readUntilClosed. Besides its constants and the debug index, the class holds no static state.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.parser.ActionProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ArgumentProp;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.parser.IconProp;
import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;
import com.zalnoren.mbs.impl.services.upnp.xml.parser.XMLParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.upnp.UPnPException;

/** 
 *
 * A utility class used to create document object model of the SOAP 
 * messages like device description document, information about a service, 
 * action invocation response, etc. So it's a document builder and a parser 
 * of SOAP documents at the same time. <p>
 * 
 * This class uses lightweight XML parser. It doesn't validate the documents. 
 * It's intended to complete the parsing of the SOAP messages as fast as 
 * possible. Invalid or ambiguous documents will be rejected or the results 
 * will be undefined. Note that even the external links to the XSDs are not 
 * checked but the schemas of the XML documents are handled as constant 
 * strings.  <p>
 * 
 * The full structure of the SOAP messages can be found at 
 * <code>http://www.upnp.org</code> developer corner section.<p>
 *
 */

public final class XMLMill {
    
    /**
     * Slot in Logger.dbgProps registered under the debug property name; the guarded level-0 traces
     * test Logger.DEBUG and this slot before they build their message strings.
     */
    private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.XMLMill");
    
    /**
     * Tag-name prefix that marks a device child element as a custom property for mbsExtProps,
     * checked together with the mbs prefix and namespace.
     */
    private static final String MBS_PROP_START = "X_MBS_";
    
    /** XMLNS namespace */
    private static final CharSet XMLNS           = new CharSet("xmlns");
    /** XMLNS:dlna namespace */
    private static final CharSet XMLNS_DLNA       = new CharSet("xmlns:dlna");
    /** XMLNS:mbs namespace */
    private static final CharSet XMLNS_MBS       = new CharSet("xmlns:mbs");
    /** Regular device schema */
    private static final CharSet DEVICE_SCHEMA    = new CharSet("\"urn:schemas-upnp-org:device-1-0\""   );
    /** DLNA device schema */
    private static final CharSet DLNA_SCHEMA      = new CharSet("\"urn:schemas-dlna-org:device-1-0\""    );
    /** MBS device schema */
    private static final CharSet MBS_DEVICE_SCHEMA = new CharSet("\"urn:schemas-zalnoren-com:device-1-0\"");
    /** Constant */
    private static final CharSet SEND_EVENTS     = new CharSet("sendEvents");

    /** SCPD tag names */
    private static final char[] TAG_SCPD = {'s', 'c', 'p', 'd'};
    /**
     * Tag names of the SCPD elements, held as char arrays that scpdReadTag matches against the
     * current tag; dcpdReadTag and the SOAP readers compare against String literals instead.
     */
    private static final char[] TAG_SPEC_VERSION = {'s', 'p', 'e', 'c', 'V', 'e', 'r', 's', 'i', 'o', 'n'};
    private static final char[] TAG_MAJOR = {'m', 'a', 'j', 'o', 'r'};
    private static final char[] TAG_MINOR = {'m', 'i', 'n', 'o', 'r'};
    private static final char[] TAG_ACTION_LIST = {'a', 'c', 't', 'i', 'o', 'n', 'L', 'i', 's', 't'};
    private static final char[] TAG_ACTION = {'a', 'c', 't', 'i', 'o', 'n'};
    private static final char[] TAG_NAME = {'n', 'a', 'm', 'e'};
    private static final char[] TAG_ARG_LIST = {'a', 'r', 'g', 'u', 'm', 'e', 'n', 't', 'L', 'i', 's', 't'};
    private static final char[] TAG_ARGUMENT = {'a', 'r', 'g', 'u', 'm', 'e', 'n', 't'};
    private static final char[] TAG_DIRECTION = {'d', 'i', 'r', 'e', 'c', 't', 'i', 'o', 'n'};
    /**
     * retval is a marker element: when it appears inside an argument, the argument is flagged as
     * the action's return value and its text is not read.
     */
    private static final char[] TAG_RETVAL = {'r', 'e', 't', 'v', 'a', 'l'};
    private static final char[] TAG_RELATED_STATE_VAR = {'r', 'e', 'l', 'a', 't', 'e', 'd', 'S', 't', 'a', 't', 'e',
            'V', 'a', 'r', 'i', 'a', 'b', 'l', 'e'};
    private static final char[] TAG_SERVICE_STATE_TABLE = {'s', 'e', 'r', 'v', 'i', 'c', 'e', 'S', 't', 'a', 't', 'e',
            'T', 'a', 'b', 'l', 'e'};
    private static final char[] TAG_STATE_VARIABLE = {'s', 't', 'a', 't', 'e', 'V', 'a', 'r', 'i', 'a', 'b', 'l', 'e'};
    private static final char[] TAG_DATA_TYPE = {'d', 'a', 't', 'a', 'T', 'y', 'p', 'e'};
    private static final char[] TAG_DEFAULT_VALUE = {'d', 'e', 'f', 'a', 'u', 'l', 't', 'V', 'a', 'l', 'u', 'e'};
    /**
     * allowedValueList and allowedValueRange may not both appear for one state variable;
     * scpdReadTag checks this when the variable closes.
     */
    private static final char[] TAG_ALLOWED_VALUE_LIST = {'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V', 'a', 'l', 'u', 'e',
            'L', 'i', 's', 't'};
    private static final char[] TAG_ALLOWED_VALUE = {'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V', 'a', 'l', 'u', 'e'};
    private static final char[] TAG_ALLOWED_VALUE_RANGE = {'a', 'l', 'l', 'o', 'w', 'e', 'd', 'V', 'a', 'l', 'u', 'e',
            'R', 'a', 'n', 'g', 'e'};
    private static final char[] TAG_MINIMUM = {'m', 'i', 'n', 'i', 'm', 'u', 'm'};
    private static final char[] TAG_MAXIMUM = {'m', 'a', 'x', 'i', 'm', 'u', 'm'};
    /**
     * step is the only optional child of allowedValueRange; minimum and maximum are required when
     * the range closes.
     */
    private static final char[] TAG_STEP = {'s', 't', 'e', 'p'};

    
    ///////////////////////////////////////////////////////////////////////////
    //---------------------DEVICE DESCRIPTION DOCUMENT-----------------------//
    ///////////////////////////////////////////////////////////////////////////    
    /**
     * Loads and parses the device description document at the given URL.
     * If an exception is thrown while a reference to DeviceProp object is 
     * not obtained the whole device isn't parsed.<p>
     * 
     * Parses the complete device tree (embedded devices, service specifications 
     * etc.) and returns their root. <p> 
     * 
     * If by some reason a UPnP device descriptor document (DCPD) is compliant 
     * to the specification but it have some non-standard elements those 
     * elements and tags aren't parsed.<p>
     * 
	 * Requires:<ul>
	 * <li>The specified Url is valid.
	 * </ul>
     * 
     * @param locationURL a URL at which the DCPD is accessible
     * @param preferedLocale a prefered locale; replaced by the 
     * CONTENT-LANGUAGE of the response if the device sends one
     * @param iface the interface which will be used to obtain the locationURL 
     * @return a POJO which represents the device and its XML 
     *         description document.
     * @exception Exception
     *             Thrown if there was a problem while collecting or parsing the
     *             document tree.
     */
    public static DeviceProp parseDeviceDescription(
			String locationURL, String preferedLocale, 
			final InetAddress iface) 
            throws MalformedURLException, Exception {

        // A malformed location throws MalformedURLException here, before any connection is
        // attempted.
        URL url = new URL(locationURL);
        int port = url.getPort();
        port     = ( (port == -1) ? 80 : port);
        HttpSession httpSession =
                HttpClient.httpGet(
                        iface, 
                        url.getHost(), 
                        port,
                        url.getFile(), preferedLocale
                );
        
        // A CONTENT-LANGUAGE header from the device replaces the caller's locale; the result is
        // stored in dp.locale and copied into every embedded device by fixUrls.
        if (httpSession.getHeaders().get("CONTENT-LANGUAGE") != null) {
            preferedLocale = (String) httpSession.getHeaders().get("CONTENT-LANGUAGE");
        }
        XMLParser xmlParser = new XMLParser();
        DeviceProp dp = new DeviceProp();
        try {
            // The body is read as UTF-8 with the session's content length, and
            // Shared.httpGetTimeout is passed when the session stream is obtained.
            xmlParser.init(httpSession.getInputStream(Shared.httpGetTimeout), "utf-8", 
                    httpSession.getContentLength());
            // These four buffers are handed to every reader call for this document, and each
            // getNextTag call refills them with the current token's name, prefix, attributes and
            // text.
            CharSet tag  = new CharSet();
            CharSet ns   = new CharSet();
            CharSet data = new CharSet();
            Map props = new HashMap(1);

            // The first token must be an opening tag; a negative result means the stream ended
            // before any element was read.
            int result = xmlParser.getNextTag(tag, ns, props, data);
            if (result <= -1) {
                throw new Exception("Unable to parse XML at "+locationURL+": " +
                		"unexpected end of stream");
            }
            // The first element name is compared exactly, so a document that starts with any other
            // element, such as scpd, is rejected and its name appears in the message.
            if (!tag.equals("root")) {
                throw new Exception("Unable to parse XML at "+locationURL+": " +
                		"main tag was "+tag+" but 'root' was expected");
            }
            
            // props holds the attributes of the root tag. Its xmlns value must equal the device
            // schema, quotes included, or the document is rejected.
            Object xmlns = null;
            if ((xmlns = props.get(XMLNS)) == null || 
            	! xmlns.equals(DEVICE_SCHEMA))
			{
				throw new Exception("Unable to parse XML at "+locationURL+": " +
				"'root' xmlns was "+xmlns+" but " +
				"'urn:schemas-upnp-org:device-1-0' was expected");
			}
            
            // x_dlna records whether the root itself declares the dlna namespace, so X_DLNADOC
            // elements deeper in the tree are accepted even when they do not repeat the
            // declaration.
            Object xmlnsdlna = props.get(XMLNS_DLNA);
            boolean x_dlna = xmlnsdlna != null && xmlnsdlna.equals(DLNA_SCHEMA);
            
            // dcpdReadTag consumes the document from the root element onward, filling dp together
            // with its embedded devices, services and icons; the returned code is not used
            // further.
            result = dcpdReadTag(xmlParser, dp, tag, ns, props, data, x_dlna);

            // Only the root DeviceProp receives these values here; fixUrls copies the connection
            // data and locale into each embedded device.
            dp.iface = iface;
            dp.locale   = preferedLocale;
            dp.dcpdUrl  = locationURL;
            dp.isRoot   = true;
            dp.deviceIP = url.getHost();
            dp.devicePort = port;
            
            locationURL = locationURL.substring(0, locationURL.lastIndexOf('/'));
            if (dp.urlBase == null || dp.urlBase.length() == 0) {
                dp.urlBase = locationURL;
            }
            
            //here we should be able to remove as much references to objects as possible:
            //dp, dps, icons, servs will remain as the only real references 
            //from this method
            fixUrls(dp, locationURL);
            //close the resources otherwise they will leak!
            xmlParser.close(true);
            // Nulling each reference after closing it makes the finally block skip a second close,
            // and the description connection is released before the SCPD requests start.
            xmlParser = null;
            httpSession.close();
            httpSession = null;
            // Fetches and parses the SCPD of every service in the tree; an exception propagates to
            // the caller unless Shared.ignoreInvalidSCPDs turns it into a dropped service.
            getScpds(iface, dp);
            return dp;
            
        } finally {
            // Non-null references reach this point only when something above threw, because the
            // success path closes and nulls both first.
            if (xmlParser != null) {
                try{xmlParser.close(true);} catch (IOException x) {/*nothing*/}
            }
            if (null != httpSession) { 
                httpSession.close();
            }
        }
    }
    
    //cycles a device and its embedded devices 
    //and gets the target scpds
    private static void getScpds(InetAddress iface, DeviceProp dp) throws Exception {
        //first - a rare case when the scpds should or must be exluded
        //and should complete earlier
        int removeCount = 0;
        // removeCount counts the entries of dp.services that were nulled or must go, and it drives
        // the collapse at the end; a device without services leaves it at 0.
        if(dp.services == null || dp.services.length <= 0) {
            if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                Logger.trace(0, "XMLMill.java", 189, "XMLMill",
                        "getScpds", "No services for device with DCPD URL "+dp.dcpdUrl);
            }
        } else {
            // With Shared.ignoreSCPDs no SCPD is fetched and every service is marked for removal,
            // so the collapse below sets dp.services to null; embedded devices are still visited.
            if(Shared.ignoreSCPDs) {
                //No need to deal with the services. This property is rarely used.
                //However for the other properties to be collected 
                //I should still complete the iterations:
                removeCount = dp.services.length;
            } else {
                for(int i = 0; i < dp.services.length; i++) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "XMLMill.java", 172, "XMLMill",
                            "getScpds", "Must perform SCPD: "+dp.services[i].scpdURL
                        +" for device with DCPD URL "+dp.dcpdUrl);
                    // With Shared.ignoreInvalidSCPDs, any Throwable from one SCPD only drops that
                    // service by nulling its slot. Otherwise the first failure aborts the walk
                    // and, through parseDeviceDescription, the whole device.
                    if(Shared.ignoreInvalidSCPDs) {
                        try {
                            parseScpd(iface, dp.services[i], dp);
                        } catch (Throwable e) {
                            
                            if(Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
                                Logger.trace(0, "XMLMill.java", 178, "XMLMill",
                                        "getScpds",
                                        "Exception while parsing SCPD " +
                                        ""+dp.services[i].scpdURL, e);
                            }
                            removeCount++;
                            dp.services[i] = null;
                        }
                    } else {
                        parseScpd(iface, dp.services[i], dp);
                    }
                }
            }
        }
        // Embedded devices are handled recursively before this device's own collapse, and each one
        // collapses its own service array.
        if (dp.embedded != null && dp.embedded.length > 0) {
            for (int i = 0; i < dp.embedded.length; i++) {
                getScpds(iface, dp.embedded[i]);
            }
        }
        //collapse the services if necessary
        if(Shared.ignoreSCPDs || Shared.ignoreInvalidSCPDs) {
            // The early return also keeps dp.services from being read when the device had no
            // services, since removeCount stays 0 in that case.
            if(removeCount <= 0) { return; }
            // Collapse example: with 3 services whose second SCPD failed, removeCount is 1 and a
            // 2-element array keeps the first and third in order; when every service was removed,
            // the array becomes null rather than empty.
            if(dp.services.length - removeCount <= 0) {
                    dp.services = null;
            } else {
                    ServiceProp[] servs = 
                            new ServiceProp[dp.services.length - removeCount];
                    int j = 0;
                    for(int i = 0; i < dp.services.length; i++) {
                            if(dp.services[i] != null) {
                                    servs[j++] = dp.services[i];
                            }
                    }
                    dp.services = servs;
            }
        } //collapse
    }
    
    //invoked by getScpds:
    private static int parseScpd(final InetAddress iface, 
            ServiceProp sp, DeviceProp dp) throws Exception {
        
        // sp.scpdURL was made absolute by fixUrls; a null or relative value makes the URL
        // constructor throw, which getScpds either propagates or counts as an invalid SCPD.
        URL addr = new URL(sp.scpdURL);
        
        int port = addr.getPort();
        port = ( (port == -1) ? 80 : port);
        // The SCPD request passes an empty locale, unlike the description request.
        HttpSession hr = HttpClient.httpGet(iface, addr.getHost(), port, 
                addr.getFile(), "");
        
        XMLParser xp = new XMLParser();
        
        try {
            
            xp.init(hr.getInputStream(Shared.httpGetTimeout), "utf-8", hr.getContentLength());
            
            CharSet tag = new CharSet();
            CharSet ns  = new CharSet();
            CharSet data = new CharSet();
            Map props = new HashMap(1);
            
            // The same entry checks as for the device document apply: a start tag named scpd whose
            // xmlns equals the quoted service schema.
            int result = xp.getNextTag(tag, ns, props, data);
            
            if (result <= -1) {
                throw new Exception("Unable to parse XML at "+sp.scpdURL+": " +
                "unexpected end of stream");
            }
            if (!tag.equals("scpd")) {
                throw new Exception("Unable to parse XML at "+sp.scpdURL+": " +
                "main tag was "+tag+" but 'scpd' is expected");
            }

            Object xmlns = null;
            if ((xmlns = props.get(XMLNS)) == null || 
            	! xmlns.equals("\"urn:schemas-upnp-org:service-1-0\"")) {
                    throw new Exception("Unable to parse XML at "+sp.scpdURL+": " +
                "'scpd' xmlns was "+xmlns+" but " +
                "'urn:schemas-upnp-org:service-1-0' is expected");
            }
            //data contains only whitespace so don't take care about it:
            scpdReadTag(xp, sp, tag, ns, props, data);
            
            sp.cURL = getUrl(dp.urlBase, sp.cURL);
            sp.evURL = getUrl(dp.urlBase, sp.evURL);
            //note: no need to create new string here, tricky way to save 
            //memory since the device can host many services
            sp.udn = dp.udn;
            try{
            	// The version is the text after the last colon of the service type, e.g.
            	// urn:schemas-upnp-org:service:ContentDirectory:1 gives 1; if that expression
            	// throws, a trace is written and the version falls back to 0.
            	sp.version = sp.serviceType.substring(sp.serviceType.lastIndexOf(':')+1);
            }catch(RuntimeException e ){
            	Logger.trace(2,"XMLMill.java",242,"XMLMill","parseScpd"
            			,"The version cannot not be parsed from the service type: "
 +sp.serviceType,e);
            	sp.version = "0";       	
            }
        } finally {
            // Both resources are released whether parsing succeeded or threw; an IOException from
            // closing the parser is ignored.
            try{xp.close(true);}catch(IOException x){} 
            hr.close();
        }
        
        // The return value is constant, so failures reach the caller only as exceptions.
        return 0;
    }
    
    //collects the elements of the device description document
    private static int dcpdReadTag(XMLParser xp, DeviceProp dp, 
            CharSet tag, CharSet ns, Map props, CharSet data, boolean x_dlna) 
            throws Exception {
        // Dispatches on the element whose opening tag the caller has just read into tag. The loops
        // treat getNextTag results as 0 for an opening tag, 1 for a closing tag, 2 for an element
        // read together with its text into data, and negative for the end of the stream; values
        // that must outlive the next read are copied with toString.
        int result = -1;
        
        // For root, every child element is dispatched recursively and URLBase is kept. The loop
        // continues past the closing root tag until the stream ends, so this branch returns a
        // negative result.
        if(tag.equals("root")) {
            result = xp.getNextTag(tag, ns, props, data);
            while(result > -1) {
                if(result == 0) {
                    dcpdReadTag(xp, dp, tag, ns, props, data, x_dlna);
                } else if(result == 2 && tag.equals("URLBase")) {
                    dp.urlBase = data.toString();
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if(tag.equals("specVersion")) {
            result = xp.getNextTag(tag, ns, props, data);
            boolean minor = false;
            boolean major = false;
            while(result > -1 && !(result == 1 && tag.equals("specVersion"))) {
                switch(result) {
                    case 0 : {
                        int interm = readUntilClosed(xp, tag, ns);
                        if(interm < 0) { return interm; }
                        break;
                    }
                    case 2 : {
                        if(tag.equals("major")) {
                            major = true;
                            if(!data.trimToSame().equals("1")) {
                                throw new Exception("DCPD major version is not equals to 1! Aborting!");
                            }
                        } else if(tag.equals("minor")) {
                            minor = true;
                            if( !(data.trimToSame().equals("0")) && !Statics.tryToParseUnknownMinorVersion) {
                                throw new Exception("DCPD minor version is not equals to 0! Aborting!");
                            }
                        }
                        break;
                    }
                    default : {
                        if(result < 0) { return result; }
                        break;
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }//while
            // The result is 0 only when the closing specVersion was reached with both numbers
            // seen; for example, a block holding only major 1 yields -1, which the root loop
            // ignores.
            result = result == 1 && tag.equals("specVersion")  
            	     && minor && major ? 0 : -1;
        } else if(tag.equals("device")) {
            result = xp.getNextTag(tag, ns, props, data);
            while(result > -1) {
                if(result == 1 && tag.equals("device")) {
                    try {
                        // The device version is the text after the last colon of deviceType, e.g.
                        // urn:schemas-upnp-org:device:MediaServer:1 gives 1, with 0 as fallback
                        // when the expression throws.
                        dp.version = dp.deviceType.substring(dp.deviceType.lastIndexOf(':')+1);
                    } catch(RuntimeException e) {
                        Logger.trace(1, "XMLMill.java", 529, "XMLMill", "dcpdReadTag",
                                "The version cannot be parsed from the device type!", e);
                        dp.version = "0";
                    }
                    // Leaves the loop so that the required-field check below runs; the same check
                    // also runs if the stream ends first.
                    break;
                }
                if(result == 0) {
                    dcpdReadTag(xp, dp, tag, ns, props, data, x_dlna);
                } else if(result == 2) {
                    if(tag.equals("deviceType")) {
                        dp.deviceType = data.toString();
                    } else if(tag.equals("friendlyName")) {
                        dp.friendly = data.toString();
                    } else if(tag.equals("manufacturer")) {
                        dp.man = data.toString();
                    } else if(tag.equals("manufacturerURL")) {
                        dp.manURL = data.toString();
                    } else if(tag.equals("modelDescription")) {
                        dp.modelDes = data.toString();
                    } else if(tag.equals("modelName")) {
                        dp.modelName = data.toString();
                    } else if(tag.equals("modelNumber")) {
                        dp.modelNumber = data.toString();
                    } else if(tag.equals("modelURL")) {
                        dp.modelURL = data.toString();
                    } else if(tag.equals("serialNumber")) {
                        dp.serialNum = data.toString();
                    } else if(tag.equals("UDN")) {
                        dp.udn = data.toString();
                    } else if(tag.equals("UPC")) {
                        dp.upc = data.toString();
                    } else if(tag.equals("presentationURL")) {
                        dp.pURL = data.toString();
                    } else if(tag.equals("X_DLNADOC")) {
                        //DLNA device: the dlna namespace may be declared 
                        //at the root or at the element itself
                        if(ns.equals("dlna")) {
                            // The value is kept only with the dlna prefix, and only when the dlna
                            // namespace is declared either on the root (x_dlna) or in this
                            // element's own attributes in props.
                            if(x_dlna) {
                                dp.xDlnadoc = data.toString();
                            } else {
                                Object xmlns = props.get(XMLNS_DLNA);
                                if(xmlns != null && xmlns.equals(DLNA_SCHEMA)) {
                                    dp.xDlnadoc = data.toString();
                                }
                            }
                        }
                    } else if(tag.startsWith(MBS_PROP_START, true) && ns.equals("mbs")
                            && MBS_DEVICE_SCHEMA.equals(props.get(XMLNS_MBS))) {
                        //custom MBS property
                        if(dp.mbsExtProps == null) {
                            // Custom properties need the X_MBS_ tag prefix, the mbs namespace
                            // prefix and an xmlns:mbs attribute equal to the expected schema. The
                            // map is created on the first match and keyed by tag name, so a
                            // repeated tag keeps its last value.
                            dp.mbsExtProps = new HashMap(5, 0.75f);
                        }
                        dp.mbsExtProps.put(tag.toString(), data.toString());
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
            // friendlyName, manufacturer, modelName, UDN and deviceType are required; a missing
            // one fails the whole description with DEVICE_INTERNAL_ERROR, and the message lists
            // every required value as read.
            if(dp.friendly == null || dp.man == null || dp.modelName == null 
                    || dp.udn == null || dp.deviceType == null) {
                String message = "Invalid XML: One or more required device properties are missing!\r\nfriendlyName = "
                        + dp.friendly + ", " + "manufacturer = " + dp.man + ", "
                        + "modelName = " + dp.modelName + ", " + "UDN = " + dp.udn
                        + ", " + "deviceType = " + dp.deviceType;
                throw new UPnPException(UPnPException.DEVICE_INTERNAL_ERROR, message);
            }
            // Returns 0 whenever the required fields were read, even when the stream ended before
            // the closing device tag.
            return 0;
        } else if(tag.equals("iconList")) {
            // An icon is kept only when mimetype and url were read and width, height and depth are
            // not negative. Incomplete icons are dropped without a trace, and dp.icons is assigned
            // only when at least one icon qualifies.
            List icons = new ArrayList(10);
            result = xp.getNextTag(tag, ns, props, data);
            while(result > -1) {
                if(result == 1 && tag.equals("iconList")) {
                    if(!icons.isEmpty()) {
                        dp.icons = (IconProp[])icons.toArray(new IconProp[icons.size()]);
                    }
                    return 0;
                }
                if(result == 0) {
                    if(tag.equals("icon")) {
                        try {
                            IconProp ic = new IconProp();
                            while(result > -1) {
                                result = xp.getNextTag(tag, ns, props, data);
                                if(result == 1 && tag.equals("icon")) {
                                    //only complete icons are accepted
                                    if(ic.type != null && ic.height > -1 && ic.width > -1 
                                            && ic.depth > -1 && ic.rawUrl != null) {
                                        icons.add(ic);
                                    }
                                    break;
                                }
                                if(result == 2) {
                                    if(tag.equals("mimetype")) {
                                        ic.type = data.toString();
                                    }
                                    if(tag.equals("width")) {
                                        // Integer.valueOf throws NumberFormatException on text
                                        // such as 32px; the catch below traces it, drops this
                                        // icon, and lets the list loop continue from the current
                                        // token.
                                        ic.width = Integer.valueOf(data.toString());
                                    }
                                    if(tag.equals("height")) {
                                        ic.height = Integer.valueOf(data.toString());
                                    }
                                    if(tag.equals("depth")) {
                                        ic.depth = Integer.valueOf(data.toString());
                                    }
                                    if(tag.equals("url")) {
                                        ic.rawUrl = data.toString();
                                    }
                                } else if(result == 0) {
                                    // Nested elements inside an icon are skipped, and a negative
                                    // result ends the icon loop.
                                    result = readUntilClosed(xp, tag, ns);
                                }
                            }
                        } catch(NumberFormatException nfe) {
                            Logger.trace(2, "XMLMill.java", 675, "XMLMill", "dcpdReadTag",
                                    "An error while parsing: "+data, nfe);
                        }
                    } else {
                        // Any other child of iconList is skipped, and a failure while skipping
                        // aborts the list.
                        result = readUntilClosed(xp, tag, ns);
                        if(result < 0) { return result; }
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if(tag.equals("deviceList")) {
            result = xp.getNextTag(tag, ns, props, data);
            // Each device child gets a fresh DeviceProp filled by the recursive device branch,
            // while other children are skipped.
            List devs = new ArrayList(5);
            while(result > -1) {
                if(result == 1 && tag.equals("deviceList")) {
                    // An empty deviceList is rejected. On close, the embedded devices are marked
                    // non-root and take dp.udn as read so far as their parentUDN, so the parent's
                    // UDN element must precede the list for that value to be set.
                    if(devs.isEmpty()) {
                        devs.clear();
                        throw new Exception("Invalid XML: empty 'deviceList'!");
                    }
                    DeviceProp[] embDevs = 
                        (DeviceProp[])devs.toArray(new DeviceProp[devs.size()]);
                    for(int i = 0; i < embDevs.length; i++) {
                        embDevs[i].parentUDN = dp.udn;
                        embDevs[i].isRoot = false;
                    }
                    dp.embedded = embDevs;
                    devs.clear();
                    return 0;
                }
                if(result == 0) {
                    if(tag.equals("device")) {
                        DeviceProp emDp = new DeviceProp();
                        // A device with missing required fields throws from this recursive call
                        // and aborts the whole document.
                        result = dcpdReadTag(xp, emDp, tag, ns, props, data, x_dlna);
                        devs.add(emDp);
                    } else {
                        readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if(tag.equals("serviceList")) {
            // Each service needs serviceType, serviceId, controlURL and eventSubURL, or the whole
            // document is rejected. SCPDURL may be absent here; fixUrls then leaves it null, and
            // parseScpd cannot build a URL from it.
            result = xp.getNextTag(tag, ns, props, data);
            List servs = new ArrayList(5);
            while(result > -1) {
                if(result == 1 && tag.equals("serviceList")) {
                    // An empty serviceList is rejected rather than leaving dp.services as an empty
                    // array.
                    if(servs.isEmpty()) {
                        servs.clear();
                        throw new Exception("Invalid XML: empty 'serviceList'!");
                    }
                    dp.services = 
                        (ServiceProp[])servs.toArray(new ServiceProp[servs.size()]);
                    servs.clear();
                    return 0;
                }
                if(result == 0) {
                    if(tag.equals("service")) {
                        ServiceProp sp = new ServiceProp();
                        result = xp.getNextTag(tag, ns, props, data);
                        while(result > -1) {
                            if(result == 1 && tag.equals("service")) {
                                if(sp.cURL == null || sp.evURL == null 
                                        || sp.id == null || sp.serviceType == null) {
                                    throw new Exception("Invalid XML: Some of the required service properties are missing!");
                                }
                                servs.add(sp);
                                break;
                            }
                            if(result == 2) {
                                if(tag.equals("serviceType")) {
                                    sp.serviceType = data.toString();
                                } else if(tag.equals("serviceId")) {
                                    sp.id = data.toString();
                                } else if(tag.equals("SCPDURL")) {
                                    sp.scpdURL = data.toString();
                                } else if(tag.equals("controlURL")) {
                                    sp.cURL = data.toString();
                                } else if(tag.equals("eventSubURL")) {
                                    sp.evURL = data.toString();
                                }
                            } else if(result == 0) {
                                // Nested elements inside a service are skipped; the token after
                                // them is read at the bottom of the loop.
                                result = readUntilClosed(xp, tag, ns);
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        readUntilClosed(xp, tag, ns);
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else {
            // An element opened inside root or device that no branch above handles is skipped
            // together with its content.
            result = readUntilClosed(xp, tag, ns);
        }
        // Branches that do not return earlier return the last getNextTag or readUntilClosed
        // result.
        return result;
    }
    
    //called invoked by the tree: getScpds->parseScpd->scpdReadTag
    //collects different elements of the XML
    private static int scpdReadTag(XMLParser xp, ServiceProp sp, 
            CharSet tag, CharSet ns, Map props, CharSet data) 
            throws Exception {
        // Works like dcpdReadTag for the service description: it dispatches on the element just
        // opened and fills sp.
        int result = -1;
        
        // One-slot output parameter for Shared.determineType, which leaves the converted value in
        // varValue[0]; the same slot is reused for the default value and for each range bound.
        Object[] varValue = new Object[1];
        
        // For the scpd root, children are dispatched recursively until the stream ends.
        if(tag.equals(TAG_SCPD)) {
            result = xp.getNextTag(tag, ns, props, data);
            while(result > -1) {
                if(result == 0) {
                    // The recursive result is overwritten by the next read at once, so only the
                    // following getNextTag decides whether the loop goes on.
                    result = scpdReadTag(xp, sp, tag, ns, props, data);
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if(tag.equals(TAG_SPEC_VERSION)) {
            // Same version rule as for the device document: major 1 and minor 0, unless
            // Statics.tryToParseUnknownMinorVersion allows other minor values.
            result = xp.getNextTag(tag, ns, props, data);
            boolean minor = false;
            boolean major = false;
            while(result > -1 && !(result == 1 && tag.equals(TAG_SPEC_VERSION))) {
                switch(result) {
                    case 0 : {
                        int interm = readUntilClosed(xp, tag, ns);
                        if(interm < 0) { return interm; }
                        break;
                    }
                    case 2 : {
                        if(tag.equals(TAG_MAJOR)) {
                            major = true;
                            if(!data.trimToSame().equals("1")) {
                                throw new Exception("SCPD major version is not equals to 1! Aborting!");
                            }
                        } else if(tag.equals(TAG_MINOR)) {
                            minor = true;
                            if( !(data.trimToSame().equals("0")) && !Statics.tryToParseUnknownMinorVersion) {
                                throw new Exception("SCPD minor version is not equals to 0! Aborting!");
                            }
                        }
                        break;
                    }
                    default : {
                        if(result < 0) { return result; }
                        break;
                    }
                }
                result = xp.getNextTag(tag, ns, props, data);
            }//while
            result = result == 1 && tag.equals(TAG_SPEC_VERSION)  
            	     && minor && major ? 0 : -1;
        } else if(tag.equals(TAG_ACTION_LIST)) {
            // Collects one ActionProp per action child. An empty actionList throws, and on close
            // sp.actions receives the actions in document order.
            List actions = new ArrayList(5);
            result = xp.getNextTag(tag, ns, props, data);
            while(result > -1) {
                if(result == 1 && tag.equals(TAG_ACTION_LIST)) {
                    if(actions.isEmpty()) { 
                        throw new Exception("Invalid XML: 'actionList' exist but it's empty");	
                    } else {
                        sp.actions = 
                            (ActionProp[])actions.toArray(new ActionProp[actions.size()]);
                        return 0;
                    }
                }
                // Closing tags and text elements directly under actionList are passed over.
                if(result != 0) { 
                    result = xp.getNextTag(tag, ns, props, data);
                    continue; 
                }
                if(tag.equals(TAG_ACTION)) {
                    ActionProp ap = new ActionProp();
                    result = xp.getNextTag(tag, ns, props, data);
                    // e carries a failure out of the labelled loop, so it is thrown only once the
                    // loop has been left.
                    Exception e = null;
                    apLoop : while(result > -1) {
                        if(result == 1 && tag.equals(TAG_ACTION)) {
                            // An action needs a non-empty name element.
                            if(ap.name == null || ap.name.length() <= 0) { 
                                throw new Exception("Invalid XML: Action name "
									+"is missing or it's more than 32 chars "
									+"long");
                            }
                            //The action won't be rejected if it has no arguments.
                            //I accept only named arguments.
                            if(ap.arguments != null && ap.arguments.length > 0) {
                                // Every argument must have name, direction and
                                // relatedStateVariable. A missing one sets e and result -1 and
                                // leaves apLoop, so the action is not added and e is thrown; an
                                // action without an argumentList is accepted.
                                for(int i = 0; i < ap.arguments.length; i++) {
                                    if(ap.arguments[i].argumentName == null
                                            || ap.arguments[i].direction == null
                                            || ap.arguments[i].relatedSSVName == null) {
                                        e = new Exception("Invalid XML: Some of the" +
                                            " required action properties are missing!");
                                        result = -1;
                                        break apLoop;
                                    }
                                }
                            }
                            actions.add(ap);
                            break;
                        }

                        switch(result) {
                            case 0 : {
                                // An argumentList must hold at least one argument; the arguments
                                // are stored on the action, in document order, when the list
                                // closes.
                                if(tag.equals(TAG_ARG_LIST)) {
                                    result = xp.getNextTag(tag, ns, props, data);
                                    List arguments = new ArrayList(5);
                                    while(result > -1) {
                                        if(result == 1 && tag.equals(TAG_ARG_LIST)) {
                                            if(arguments.isEmpty()) {
                                                throw new Exception(
                                                    "Invalid XML: 'argumentList' is pesent but empty");
                                            } else {
                                                ap.arguments = (ArgumentProp[])
                                                arguments.toArray(new ArgumentProp[arguments.size()]);
                                                break;
                                            }
                                        }
                                        if(result != 0) { 
                                            result = xp.getNextTag(tag, ns, props, data);
                                            continue;
                                        }
                                        if(tag.equals(TAG_ARGUMENT)) {
                                            ArgumentProp  argp = new ArgumentProp();
                                            result = xp.getNextTag(tag, ns, props, data);
                                            argLoop2 : while(result > -1) {
                                                // An argument is accepted at its closing tag only
                                                // when name, direction and relatedStateVariable are
                                                // all set; otherwise the document is rejected.
                                                if(result == 1 && tag.equals(TAG_ARGUMENT)) {
                                                    if(argp.argumentName != null 
                                                            && argp.relatedSSVName != null
                                                            && argp.direction != null) {
                                                        arguments.add(argp);
                                                        break argLoop2;
                                                    } else {
                                                        throw new Exception(
                                                            "Invalid XML: ambiguous argument definition");
                                                    }
                                                }
                                                switch(result) {
                                                    case 0 : {
                                                        result = readUntilClosed(xp, tag, ns);
                                                        break;
                                                    }
                                                    case 2 : {
                                                        if(tag.equals(TAG_NAME)) {
                                                            argp.argumentName = data.toString();
                                                        } else if(tag.equals(TAG_DIRECTION)) {
                                                            argp.direction = data.toString();
                                                        } else if(tag.equals(TAG_RETVAL)) {
                                                            // When the parser reports retval as a text element,
                                                            // the argument is flagged as the return value; the
                                                            // text itself is not read.
                                                            argp.isRetval = true;
                                                        } else if(tag.equals(TAG_RELATED_STATE_VAR)){ 
                                                            argp.relatedSSVName = data.toString();
                                                        }
                                                        break;
                                                    }
                                                    default : {
                                                        break;
                                                    }
                                                }
                                                result = xp.getNextTag(tag, ns, props, data);
                                            }
                                        } else {
                                            result = readUntilClosed(xp, tag, ns);
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else {
                                    // Other child elements of an action are skipped.
                                    result = readUntilClosed(xp, tag, ns);
                                }
                                break;
                            }
                            case 2 : {
                                // Only the action's own name element is read at this level; names
                                // inside arguments are handled in the argument loop.
                                if(tag.equals(TAG_NAME)) {
                                    ap.name = data.toString();
                                }
                                break;
                            }
                            default : {
                                break;
                            }
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                    if(e != null) { throw e; }
                } else {
                    // Other children of actionList are skipped.
                    result = readUntilClosed(xp, tag, ns);
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } else if(tag.equals(TAG_SERVICE_STATE_TABLE)) {
            // Collects one SSVProp per stateVariable. The list object itself becomes sp.sst, and
            // an empty table throws.
            result = xp.getNextTag(tag, ns, props, data);
            List variables = new ArrayList(5);
            while(result > -1) {
                if(result == 1 && tag.equals(TAG_SERVICE_STATE_TABLE)) {
                    if(variables.isEmpty()) { 
                        throw new Exception("Invalid XML: 'serviceStateTable' is pesent but empty");
                    } else {
                        sp.sst = variables;
                        break;
                    }
                }
                if(result != 0) { 
                    result = xp.getNextTag(tag, ns, props, data);
                    continue; 
                }
                if(tag.equals(TAG_STATE_VARIABLE)) {
                    SSVProp ssv = new SSVProp();
                    // sendEvents is read from the stateVariable tag's attributes. If it is absent,
                    // or reads yes with or without quotes, events are enabled; any other value,
                    // such as no, disables them.
                    CharSet sendEvents = (CharSet)props.get(SEND_EVENTS);
                    ssv.genEvents = sendEvents == null || 
                                    sendEvents.equals("\"yes\"") || sendEvents.equals("yes");
                    result = xp.getNextTag(tag, ns, props, data);
                    while(result > -1) {
                        if(result == 1 && tag.equals(TAG_STATE_VARIABLE)) {
                            // A variable needs name and dataType, and it may not declare both an
                            // allowedValueList and an allowedValueRange.
                            if(ssv.upnptype == null || ssv.name == null) {
                                throw new Exception("Invalid XML: ambiguous 'stateVariable' definition");
                            }
                            if(ssv.ranged && ssv.restricted) { 
                                throw new Exception("Invalid XML: ambiguous 'stateVariable' definition");
                            }
                            //---------------------------
                            ssv.type = Shared.determineType(ssv.upnptype, ssv.defaultValue == null ? "" : (String)ssv.defaultValue, varValue);
                            // determineType chooses ssv.type from the UPnP data type and converts
                            // the default value, or the empty string when none was given, into
                            // varValue[0], which becomes the current value.
                            ssv.currentValue = varValue[0];
                            // For a ranged variable, the minimum, maximum and step strings are
                            // converted with the same data type and stored as Numbers, then their
                            // string forms are cleared.
                            if(ssv.ranged) {
                                //initializing the nums:
                                Shared.determineType(ssv.upnptype, ssv.xmax, varValue);
                                ssv.max = (Number)varValue[0];
                                Shared.determineType(ssv.upnptype, ssv.xmin, varValue);
                                ssv.min = (Number)varValue[0];
                                Shared.determineType(ssv.upnptype, ssv.xstep, varValue);
                                ssv.step = (Number)varValue[0];
                                //don't need the String values any more:
                                ssv.xmax = null;
                                ssv.xmin = null;
                                ssv.xstep = null;
                            }
                            //---------------------------
                            variables.add(ssv);
                            break;
                        }
                        switch(result) {
                            case 0 : {
                                // Only allowedValue texts are collected, in document order. An
                                // empty list throws, and a filled one marks the variable
                                // restricted.
                                if(tag.equals(TAG_ALLOWED_VALUE_LIST)) {
                                    result = xp.getNextTag(tag, ns, props, data);
                                    List values = new ArrayList(5);
                                    vMinLoop : while(result > -1) {
                                        if(result == 1 && tag.equals(TAG_ALLOWED_VALUE_LIST)) {
                                            if(values.isEmpty()) { 
                                                throw new Exception("Invalid XML: 'allowedValueList' is empty");
                                            } else {
                                                ssv.values = values;
                                                ssv.restricted = true;
                                                break vMinLoop;
                                            }
                                        }
                                        if(result == 2) {
                                            if(tag.equals(TAG_ALLOWED_VALUE)) {
                                                values.add(data.toString());
                                            }
                                        } else if(result == 0) {
                                            result = readUntilClosed(xp, tag, ns);
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else if(tag.equals(TAG_ALLOWED_VALUE_RANGE)) {
                                    // minimum and maximum are required at the closing
                                    // allowedValueRange, while step is optional. Success marks the
                                    // variable ranged; the conversion to numbers happens when the
                                    // variable closes.
                                    result = xp.getNextTag(tag, ns, props, data);
                                    arvLoop : while(result > -1) {
                                        if(result == 1 && tag.equals(TAG_ALLOWED_VALUE_RANGE)) {
                                            if(ssv.xmax == null || ssv.xmin == null) { 
                                                throw new Exception("Invalid XML: ambiguous 'allowedValueRange' definition");
                                            } else {
                                                ssv.ranged = true;
                                                break arvLoop;
                                            }
                                        }
                                        switch(result) {
                                            case 2 : {
                                                if(tag.equals(TAG_MINIMUM)) {
                                                    ssv.xmin = data.toString();
                                                } else if(tag.equals(TAG_MAXIMUM)) {
                                                    ssv.xmax = data.toString();
                                                } else if(tag.equals(TAG_STEP)) {
                                                    ssv.xstep = data.toString();
                                                }
                                                break;
                                            }
                                            case 0 : {
                                                result = readUntilClosed(xp, tag, ns);
                                                break;
                                            }
                                            default : { 
                                                break;
                                            }
                                        }
                                        result = xp.getNextTag(tag, ns, props, data);
                                    }
                                } else {
                                    result = readUntilClosed(xp, tag, ns);
                                }
                                break;
                            }
                            case 2 : {
                                if(tag.equals(TAG_NAME)) {
                                    ssv.name = data.toString();
                                } else if(tag.equals(TAG_DATA_TYPE)) {
                                    // The data type is interned, so equal type names share one
                                    // String instance.
                                    ssv.upnptype = data.toString().intern();
                                } else if(tag.equals(TAG_DEFAULT_VALUE)) { 
                                    ssv.defaultValue = data.toString();
                                }
                                break;
                            }
                            default : {
                                break;
                            }
                        }
                        result = xp.getNextTag(tag, ns, props, data);
                    }
                } else {
                    // Other children of serviceStateTable are skipped.
                    result = readUntilClosed(xp, tag, ns);
                }
                result = xp.getNextTag(tag, ns, props, data);
            }
        } 
        // Branches that do not return earlier return the last token result read.
        return result;
    }


    /*
     * Resolves the presentation, icon and SCPD URLs of the device against 
     * the URL base, applies the configured URL overrides of the services 
     * and passes the root device data down to the embedded devices.
     */
    private static void fixUrls(DeviceProp dp, String url)
    throws UPnPException {
        // base is this device's resolved URL base: its URLBase element or the description
        // directory set by parseDeviceDescription, and for an embedded device the value copied
        // from its parent.
        String base     = dp.urlBase;
        
        //the presentationURL is optional
        if (dp.pURL != null && dp.pURL.length() > 0) {
            dp.pURL = getUrl(base, dp.pURL);
        }
        
        IconProp[] icons = dp.icons;
        ServiceProp[] servs = dp.services;
        DeviceProp[] dps = dp.embedded;

        if(icons != null && icons.length > 0) {
            for(int i = 0; i < icons.length; i++ ) {
                // A failing icon URL is only traced; the remaining icons are still processed and
                // the device is still accepted.
                try {
                    icons[i].url = getUrl(base, icons[i].rawUrl);
                } catch (Exception e) {
                    Logger.trace(2,"XMLMill.java",1107,"XMLMill","fixUrls",
                            "The icon URL cannot be collected: "+icons[i].rawUrl
                            ,e);
                }
            }
        }
        
        if(servs != null && servs.length > 0) {
            for(int i = 0; i < servs.length; i++ ) {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0,"XMLMill.java",1113,"XMLMill","fixUrls",
                        "XMLMill::fixUrls - servs[i].scpdURL="+servs[i].scpdURL, null);
                // Statics.getExternalUrlFixup can supply an override for each URL kind, keyed by
                // property name and given the device and service. A non-empty override replaces
                // the document's value before that value is resolved.
                String scpdurl = 
                    Statics.getExternalUrlFixup("upnp.cp.upnpservice.SCPDURL", dp, servs[i]);
                if (scpdurl != null && scpdurl.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "XMLMill.java", 1116, "XMLMill", "fixUrls", 
                            "XMLMill::fixUrls - OVERRIDE=" + scpdurl, null);
                    servs[i].scpdURL = scpdurl;
                }               

                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0, "XMLMill.java", 1119, "XMLMill", "fixUrls", 
                        "XMLMill::fixUrls - servs[i].cURL=" + servs[i].cURL, null);               
                String curl = 
                    Statics.getExternalUrlFixup("upnp.cp.upnpservice.controlURL", dp, servs[i]);
                if (curl != null && curl.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "XMLMill.java", 1122, "XMLMill", "fixUrls", 
                            "XMLMill::fixUrls - OVERRIDE=" + curl, null);
                    servs[i].cURL = curl;
                }
               
                String ev = 
                    Statics.getExternalUrlFixup("upnp.cp.upnpservice.eventSubURL", dp, servs[i]);
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0, "XMLMill.java", 1126, "XMLMill", "fixUrls", 
                        "XMLMill::fixUrls - servs[i].evURL=" + servs[i].evURL, null); 
                if (ev != null && ev.length() > 0) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                    Logger.trace(0, "XMLMill.java", 1128, "XMLMill", "fixUrls", 
                            "XMLMill::fixUrls - OVERRIDE=" + ev, null);
                    servs[i].evURL = ev;
                }
                
                if (servs[i].scpdURL != null) { // no SCPDURL and no replacement: the SCPD is invalid
                    // The SCPD URL is resolved against the base here, because parseScpd needs an
                    // absolute URL to connect to.
                    servs[i].scpdURL = getUrl(base, servs[i].scpdURL);
                }
            }
        }
        // Embedded DeviceProps hold only what their own elements gave them, so the root's
        // connection data, locale and URL base are copied down before recursing; embedded devices
        // therefore resolve against the root's base.
        if (dps != null && dps.length > 0) 
        {
            for (int i = 0; i < dps.length; i++) {
                dps[i].iface = dp.iface; 
                dps[i].urlBase = base;
                dps[i].dcpdUrl = dp.dcpdUrl;
                dps[i].locale = dp.locale;
                dps[i].deviceIP = dp.deviceIP;
                dps[i].devicePort = dp.devicePort;
                fixUrls(dps[i], url);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //---------------------------EVENT-----------------------------------//
    ///////////////////////////////////////////////////////////////////////////
   
    /**
     * Parses an event message and puts the evented variables in the map
     * 
     * @param hs the session the event is read from
     * @param res the map which receives the variables
     * @return 0 if the event was parsed, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    public static int parseEvent(final HttpSession hs, final Map res) 
    throws IOException, Exception {
        // The whole event body is read as UTF-8 from the session stream, with the session's
        // content length.
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        
        CharSet tag = new CharSet();
        CharSet ns  = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        int result = xp.getNextTag(tag, ns, props, data);
        // The first token must be an opening tag; anything else, including an empty stream, yields
        // -1 without an exception.
        if(result <= -1 || result != 0) {
            xp.close(true);
            return -1;
        }
        // A propertyset root is read into res; a root with any other name throws instead of
        // returning -1.
        if(tag.equals("propertyset")) {
            if(readPropertyset(xp, tag, ns, props, data, res) > -1) {
                xp.close(false);
                return 0;
            } else {
                if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
                Logger.trace(0, "XMLMill.java", 1164, "XMLMill", "parseEvent", 
                        "XMLMill::parseEvent - readPropertyset(xp, tag, ns, " +
                                        "props, data, res) returned < -1", null);
                xp.close(true);
                return -1;
            }
        } else {
            xp.close(true);
            throw new Exception("Invalid XML: The root element of the Event" +
            " was not 'propertyset' but '"+tag+"'");
        }
    }
    
    /**
     * Reads the property set and collects the variables 
     * @param xp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param res
     * @return 0 if variables were collected, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    private static int readPropertyset(XMLParser xp, CharSet tag, CharSet ns,
                                        Map props, CharSet data, Map res) 
    throws IOException, Exception
    {
        // Builds the attribute key from the propertyset prefix, e.g. prefix e gives xmlns:e. Its
        // value must be the quoted event schema, or -1 is returned before any property is read.
        CharSet xmlns = new CharSet();
        xmlns.append("xmlns:");
        xmlns.append(ns);
        
        CharSet namespace = (CharSet)props.get(xmlns);
        CharSet mainNs = new CharSet();
        mainNs.append(ns);
        if(namespace == null || 
                !namespace.equals("\"urn:schemas-upnp-org:event-1-0\"")) {
            return -1;
        }

        int result = xp.getNextTag(tag, ns, props, data);
        while(result > -1) {
            if(result == 1 && tag.equals("propertyset")) {
                // At the closing propertyset the result is 0 only if res holds entries, counting
                // any the caller put there; an empty event throws.
                if(res.size() > 0) {
                    return 0;
                } else {
                    throw new Exception("Invalid XML: The Event contains no data!");
                }
            }
            if(result != 0) { result = xp.getNextTag(tag, ns, props, data); continue; }
            if(tag.equals("property")) {
                // Inside a property, every text element becomes a name-to-value entry in res, e.g.
                // <Volume>20</Volume> maps Volume to 20. A variable seen twice keeps its last
                // value, and nested elements are skipped.
                while( (result  = xp.getNextTag(tag, ns, props, data)) > -1) {
                    if(result == 1 && tag.equals("property")) { break; }
                    if(result == 2) {
                        res.put(tag.toString(), data.toString());
                    } else if(result == 0) {
                        result = readUntilClosed(xp, tag, ns);
                    }
                }
            } else {
                result = readUntilClosed(xp, tag, ns);
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        // Reached when the stream ends before the closing propertyset.
        return -1;
    }
    
    //////////////////////////////////////////////////////////////////////////
    //--------------------ACTION INVOKE-------------------------------------//
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Parses an action invocation request and puts the arguments in the map
     * 
     * @param hs the session the request is read from
     * @param actionName the name of the invoked action
     * @param res the map which receives the arguments
     * @return 0 if the request was parsed, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    public static int parseActionInvoke(final HttpSession hs, 
                                        String actionName, Hashtable res) 
    throws IOException, Exception {
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());

        CharSet tag = new CharSet();
        CharSet ns  = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        CharSet mainNs = new CharSet(); //namespace
        mainNs.append(ns);
        int result = xp.getNextTag(tag, ns, props, data);
        // Only an opening tag is accepted first; otherwise the parser is closed and -1 is
        // returned.
        if(result <= -1 || result != 0) {
            xp.close(false);
            return -1;
        }
        // The root must be Envelope. readEnvelopeIn fills res with the action's arguments, and a
        // negative result, such as for an envelope with the wrong namespace, gives -1.
        if(tag.equals("Envelope")) {
            if(readEnvelopeIn(xp, tag, ns, props, data, res, actionName) > -1) {
                xp.close(false);
                return 0;
            }
            xp.close(false);
            return -1;
        } else {
            xp.close(false);
            throw new Exception("Invalid XML: The root element of Action invoke" +
            		" was not 'Envelope' but '"+tag+"'");
        }
    }
    
    //parses the invoke request and fills the res map
    private static int readEnvelopeIn(XMLParser xp, CharSet tag, CharSet ns, 
            Map props, CharSet data, Hashtable res, String actionName)
    throws IOException, Exception
    {
        // The envelope's prefix, e.g. s, gives the keys xmlns:s and s:encodingStyle. Both must
        // hold the quoted SOAP envelope and encoding URIs, or -1 is returned before the body is
        // read.
        CharSet xmlns = new CharSet();
        xmlns.append("xmlns:");
        xmlns.append(ns);
        
        CharSet encodingStyle = new CharSet();
        encodingStyle.append(ns);
        encodingStyle.append(":encodingStyle");
        
        CharSet mainNs = new CharSet(); //namespace
        mainNs.append(ns);
        CharSet nsd = (CharSet)props.get(xmlns);
        CharSet encs = (CharSet)props.get(encodingStyle);
        if(nsd == null 
                || !nsd.equals("\"http://schemas.xmlsoap.org/soap/envelope/\"") 
                || encs == null || !encs.equals("\"http://schemas.xmlsoap.org/soap/encoding/\"") ) {
            return -1;
        }
        
        //first skip all the tags until the Body
        
        int result = xp.getNextTag(tag, ns, props, data);
        
        // Tokens are passed over until Body opens. The method returns 0 at the closing Envelope
        // and -1 if the stream ends first; Body and the action element are matched by local name
        // only.
        while(result > -1) {
            if(result == 1 && tag.equals("Envelope")) {
                return 0;
            }
            if(result != 0) { 
                result = xp.getNextTag(tag, ns, props, data);
                continue; 
            }
            if(tag.equals("Body")) {
                result = xp.getNextTag(tag, ns, props, data);
                while(result > -1) {
                    if(result == 1 && tag.equals("Body")) {
                        break;
                    }
                    if(result != 0) { 
                        result = xp.getNextTag(tag, ns, props, data);
                        continue; 
                    }
                    // Inside the element named after the action, each text child becomes an
                    // argument entry, e.g. <InstanceID>0</InstanceID> maps InstanceID to 0; other
                    // Body children are skipped.
                    if(tag.equals(actionName)) {
                        result = xp.getNextTag(tag, ns, props, data);
                        while(result > -1) {
                            if(result == 1 && tag.equals(actionName)) {
                                break;
                            }
                            if(result == 2) {
                                //add the variable!
                                res.put(tag.toString(), data.toString());
                            } else if(result == 0) {
                                // Nested elements inside an argument are skipped.
                                result = readUntilClosed(xp, tag, ns);
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        result = readUntilClosed(xp, tag, ns);
                    }
                    result = xp.getNextTag(tag, ns, props, data);
                }
            } else {
                result = readUntilClosed(xp, tag, ns);
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        return -1;
    }
    
    /**
     * Parses an action response and puts the output arguments, or the 
     * UPnP error code and description, in the map
     * 
     * @param hs the session the response is read from
     * @param actionName the name of the invoked action
     * @param res the map which receives the results
     * @return 0 if the Envelope was read, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    public static int parseActionResponse(final HttpSession hs, 
                                          String actionName, Hashtable res) 
    throws IOException, Exception {
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());

        CharSet tag = new CharSet();
        CharSet ns  = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        int result = xp.getNextTag(tag, ns, props, data);
        // Tokens before the first opening tag are passed over; that first element must be
        // Envelope, or an exception is thrown.
        while(result > -1) {
            if(result == 0) {
                if(tag.equals("Envelope")) {
                    // readEnvelope either throws on a malformed envelope or fills res, and 0 is
                    // returned once it comes back, whatever code it returned.
                    readEnvelope(xp, tag, ns, props, data, res, actionName);
                    xp.close(true);
                    return 0;
                }
                xp.close(true);
                throw new Exception("Invalid XML: The root element of Action responce" +
                        " was not Envelope but '"+tag+"'");
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        xp.close(true);
        // -1 is returned only when no opening tag appears at all.
        return -1;
    }
    
    /**
     * Reads the envelope tag
     * 
     * @param xp
     * @param tag
     * @param ns
     * @param props
     * @param data
     * @param res
     * @param actionName
     * @return 0 if the Envelope was closed, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    private static int readEnvelope(XMLParser xp, CharSet tag, CharSet ns, 
                                    Map props, CharSet data, Hashtable res,
                                    String actionName)
    throws IOException, Exception
    {
        // The namespace declaration key comes from the envelope's prefix: s gives xmlns:s, and an
        // empty prefix gives xmlns. The encodingStyle key is built as prefix:encodingStyle.
        CharSet xmlns = getXmlNamespaceKey(ns);
        
        CharSet encodingStyle = new CharSet();
        encodingStyle.append(ns);
        encodingStyle.append(":encodingStyle");
        
        // mainNs copies the envelope prefix now, because ns is refilled by every getNextTag call;
        // Body and Fault must carry this same prefix.
        CharSet mainNs = new CharSet(); //namespace
        mainNs.append(ns);
        CharSet nsd = (CharSet)props.get(xmlns);
        CharSet encs = (CharSet)props.get(encodingStyle);
        if(nsd == null 
                || !nsd.equals("\"http://schemas.xmlsoap.org/soap/envelope/\"") 
                || encs == null || !encs.equals("\"http://schemas.xmlsoap.org/soap/encoding/\"") ) {
            // A wrong envelope namespace or encoding style throws here, whereas readEnvelopeIn
            // returns -1 in the same case.
            throw new Exception("Invalid XML: ambiguous 'Envelope' tag");
        }
        
        int result = xp.getNextTag(tag, ns, props, data);
        
        // The response element name is the action name plus Response, e.g. Browse gives
        // BrowseResponse, and it is matched by local name.
        String  response = actionName+"Response";
        
        while(result > -1) {
            if(result == 1 && tag.equals("Envelope")) {
                return 0;
            }
            if(result != 0) { 
                result = xp.getNextTag(tag, ns, props, data);
                continue; 
            }
            if(tag.equals("Body") && ns.equals(mainNs)) {
                result = xp.getNextTag(tag, ns, props, data);
                while(result > -1) {
                    if(result == 1 && tag.equals("Body")) {
                        break;
                    }
                    if(result != 0) { 
                        result = xp.getNextTag(tag, ns, props, data);
                        continue; 
                    }
                    if(tag.equals(response)) {
                        result = xp.getNextTag(tag, ns, props, data);
                        while(result > -1) {
                            if(result == 1 && tag.equals(response)) {
                                break;
                            }
                            // Each text child of the response element becomes an output argument
                            // in res, e.g. <NumberReturned>5</NumberReturned> maps NumberReturned
                            // to 5.
                            if(result == 2) {
                                //add the variable!
                                res.put(tag.toString(), data.toString());
                            } else if(result == 0) {
                                readUntilClosed(xp, tag, ns);
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else if(tag.equals("Fault") && ns.equals(mainNs)) {
                        //the UPnP error code and description are in 
                        //Fault/detail/UPnPError
                        result = xp.getNextTag(tag, ns, props, data);
                        // errorCode and errorDescription are held until the Fault closes, and they
                        // are put into res under those two keys only when both were found.
                        String errorCode = null;
                        String errorDesc = null;
                        while(result > -1) {
                            if(result == 1 && tag.equals("Fault")) {
                                if(errorCode != null && errorDesc != null) {
                                    res.put("errorCode", errorCode);
                                    res.put("errorDescription", errorDesc);
                                }
                                break;
                            }
                            if(result == 0 && tag.equals("detail")) {
                                result = xp.getNextTag(tag, ns, props, data);
                                while(result > -1) {
                                    if(result == 1 && tag.equals("detail")) {
                                        break;
                                    }
                                    if(result == 0) {
                                        // The child's prefix is copied before the next read
                                        // refills ns. UPnPError is accepted only when that prefix,
                                        // or xmlns itself when there is no prefix, is declared on
                                        // the element as the quoted control schema.
                                        CharSet errorXmlNSPrefix = new CharSet();
                                        errorXmlNSPrefix.append(ns);
                                        Object errorXmlNSName = props.get(getXmlNamespaceKey(errorXmlNSPrefix));
                                        if(errorXmlNSName != null && 
                                                tag.equals("UPnPError")
                                           && errorXmlNSName.equals(
                                                   "\"urn:schemas-upnp-org:control-1-0\"")) {
                                            result = xp.getNextTag(tag, ns, props, data);
                                            while(result > -1) {
                                                if(result == 1 && tag.equals("UPnPError")) {
                                                    break;
                                                } else if(result == 2 && errorXmlNSPrefix.equals(ns)) {
                                                    if(tag.equals("errorCode")) {
                                                        errorCode = data.toString();
                                                    } else if(tag.equals("errorDescription")) {
                                                        errorDesc = data.toString();
                                                    }
                                                } else if(result == 0) {
                                                    readUntilClosed(xp, tag, ns);
                                                }
                                                result = xp.getNextTag(tag, ns, props, data);
                                            }
                                        } else {
                                            readUntilClosed(xp, tag, ns);
                                        }
                                    }
                                    result = xp.getNextTag(tag, ns, props, data);
                                }
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        readUntilClosed(xp, tag, ns);
                    }
                    result = xp.getNextTag(tag, ns, props, data);
                }
            } else {
                readUntilClosed(xp, tag, ns);
            }
            result = xp.getNextTag(tag, ns, props, data);
        }

        // Reached when the stream ends before the closing Envelope.
        return -1;
    }

    /**
     * Returns the key of the namespace declaration for the given prefix
     * @param xmlNamespacePrefix the namespace prefix, may be empty
     * @return "xmlns" or "xmlns:" followed by the prefix
     */
    private static CharSet getXmlNamespaceKey(CharSet xmlNamespacePrefix) {
        // For example, prefix s gives xmlns:s, and an empty prefix gives xmlns, the key of a
        // default namespace declaration.
        CharSet xmlNSKey = new CharSet();
        xmlNSKey.append(XMLNS);
        
        if(xmlNamespacePrefix.length() > 0) {
            xmlNSKey.append(':');
            xmlNSKey.append(xmlNamespacePrefix);            
        }
        return xmlNSKey;
    }

    //////////////////////////////////////////////////////////////////
    //--------------QUERY STATE VARIABLE----------------------------//
    //////////////////////////////////////////////////////////////////
    
    /**
     * Parses a query
     * @param hs the session the query is read from
     * @param res the map which receives the queried variables
     * @return 0 if the query was parsed, -1 otherwise
     * @throws IOException
     * @throws Exception
     */
    public static int parseQuery(final HttpSession hs, final Hashtable res) 
            throws IOException, Exception {
        
        XMLParser xp = new XMLParser();
        xp.init(hs.getInputStream(), "utf-8", hs.getContentLength());
        
        CharSet tag = new CharSet();
        CharSet ns  = new CharSet();
        CharSet data = new CharSet();
        Map props = new HashMap(1);
        CharSet mainNs = new CharSet(); //namespace
        // mainNs copies the prefix of the first tag after that tag is read, so readQuery can
        // require Body to share the envelope's prefix.
        int result = xp.getNextTag(tag, ns, props, data);
        mainNs.append(ns);
        if(result <= -1 || result != 0) {
            xp.close(true);
            return -1;
        }
        // Only an Envelope root is read; unlike readEnvelope, this path does not check the
        // envelope's namespace and encoding style.
        if(tag.equals("Envelope")) {
            if(readQuery(xp, tag, ns, props, data, res, mainNs) > -1) {
                xp.close(false);
                return 0;
            } else {
                xp.close(true);
                return -1;
            }
        } else {
            xp.close(true);
            throw new Exception("Invalid XML: The root element of Action invoke" +
                    " was not 'Envelope' but '"+tag+"'");
        }
    }
    
    //reads the query tag 
    private static int readQuery(XMLParser xp, CharSet tag, CharSet ns, 
            Map props, CharSet data, Hashtable res, CharSet mainNS)
            throws IOException, Exception {

        int result = xp.getNextTag(tag, ns, props, data);
        
        while(result > -1) {
            // At the closing Envelope the query counts as parsed only if res has at least one
            // entry, including any the caller put there.
            if(result == 1 && tag.equals("Envelope")) {
                if(res.size() > 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
            if(result != 0) { 
                result = xp.getNextTag(tag, ns, props, data);
                continue; 
            }
            if(tag.equals("Body") && ns.equals(mainNS)) {
                result = xp.getNextTag(tag, ns, props, data);
                while(result > -1) {
                    if(result == 1 && tag.equals("Body") && ns.equals(mainNS)) {
                        break;
                    }
                    if(result != 0) { 
                        result = xp.getNextTag(tag, ns, props, data);
                        continue; 
                    }
                    // QueryStateVariable is matched by local name, and its prefix is copied so the
                    // loop ends only at a closing tag with that same prefix; each text child, such
                    // as varName, is put into res.
                    if(tag.equals("QueryStateVariable")) {
                        result = xp.getNextTag(tag, ns, props, data);
                        CharSet xns = new CharSet();
                        xns.append(ns);
                        while(result > -1) {
                            if(result == 1 && tag.equals("QueryStateVariable") 
                                    && ns.equals(xns)) {
                                break;
                            }
                            if(result == 2) {
                                //add the variable!
                                res.put(tag.toString(), data.toString());
                            } else if(result == 0) {
                                result = readUntilClosed(xp, tag, ns);
                            }
                            result = xp.getNextTag(tag, ns, props, data);
                        }
                    } else {
                        result = readUntilClosed(xp, tag, ns);
                    }
                    result = xp.getNextTag(tag, ns, props, data);
                }
            } else {
                result = readUntilClosed(xp, tag, ns);
            }
            result = xp.getNextTag(tag, ns, props, data);
        }
        // Reached when the stream ends before the closing Envelope.
        return -1;
    }
    
    //reads everything until the closing tag:
    private static int readUntilClosed(final XMLParser xp, final CharSet tag, 
                                        final CharSet ns) throws Exception {
        // Uses its own buffers, so the caller's tag and ns keep the name and prefix of the element
        // being skipped.
        CharSet newTag = new CharSet();
        CharSet newNs = new CharSet();
        CharSet newData = new CharSet();
        Map newProps = new HashMap(1);
        int result = xp.getNextTag(newTag, newNs, newProps, newData);
        // The loop stops at the first closing tag of any name, at a token whose name equals tag,
        // at a token whose prefix differs from ns, or at the end of the stream; an opening tag
        // inside is first skipped recursively.
        while(result > -1 && result != 1 
                && !newTag.equals(tag) && newNs.equals(ns)) {
            if(result == 0) {
                int intermediate = readUntilClosed(xp, newTag, newNs);
                if(intermediate < 0) { return intermediate; }
            }
            result = xp.getNextTag(newTag, newNs, newProps, newData);
        }
        // A stream that ends inside the skipped element throws. Otherwise the last token result is
        // returned, for example 1 when a closing tag ended the loop.
        if(result < 0) {
            throw new Exception("Invalid XML: Unexpected end of stream!");
        }
        return result;
    }
    

     /** A very simple method for constructing correct urls. */
	private static String getUrl(String base, String appended)
	{
		String app = appended.toUpperCase();
		if (app.startsWith("HTTP://") || app.startsWith("HTTPS://"))
		{
			return appended;
		}
		else if (app.startsWith("/"))
		{
			URL ur = null;
			try{
				ur = new URL(base); 
			}catch(Exception e){
				Logger.trace(2,"XMLMill.java",1457,"XMLMill","getUrl", 
						"Cannot create base URL.",e);
					return null;
			}
			int port = ur.getPort();
			port = (port > -1) ? port : 80 ;
			return "http://"+ur.getHost()
						+":"+port+appended;
		}
		else if (app.startsWith(".."))
		{
			appended = appended.substring(2);
			if (base.endsWith("/"))
			{
				base = base.substring(0, base.lastIndexOf('/'));
			}
			base = base.substring(0, base.lastIndexOf('/'));
		}
		else if (app.startsWith("."))
		{
			// One leading dot is dropped, so ./ctl becomes /ctl before it is joined to base.
			appended = appended.substring(1);
		}
		if (!base.endsWith("/") && !appended.startsWith("/"))
		{
			base += '/';
		}		
		return base.concat(appended);
	}
    
    
    /** No instances! */
    private XMLMill() { }

}
