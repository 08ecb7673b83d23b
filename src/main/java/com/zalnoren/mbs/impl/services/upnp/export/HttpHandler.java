/*
 * Serves the HTTP side of exported UPnP devices by sending each request, based on its method, to
 * one of three handlers: GET returns device descriptions, service descriptions, extra resources
 * and icons; POST routes SOAP control calls; SUBSCRIBE and UNSUBSCRIBE manage event subscriptions.
 * Each handler finds the target device through the shared cache in SSDPClient, using a UDN taken
 * from the request path, then matches a service by its encoded ID. Description and file replies
 * are written here as raw header bytes followed by the body. Control and eventing replies are left
 * to ControlManager and EventManager. If the cache or the needed manager is not set, the request
 * gets no reply.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.osgi.service.upnp.UPnPIcon;

public class HttpHandler implements UPnPHttpCommandHandler {

    //DEBUG & TRACE
    private static int dbgIndex = Logger.addDebugProperty("mbs.upnp.debug.export.HttpHandler");


    /**
     * Header prefix shared by both XML descriptions. The caller must write the length digits right
     * after it and then close the line with CRLF.
     */
    private static final byte[] RESPONSE_CONTENT_TYPE_LENGTH =
        ("CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
        + "CONTENT-LENGTH: ").getBytes();

    /**
     * Header-name prefixes ending in a space. The caller writes the value, and the line is closed
     * by the CRLF written before the next header or before the blank line.
     */
    private static final byte[] RESPONSE_CONTENT_LANGUAGE =
        "CONTENT-LANGUAGE: ".getBytes();

    private static final byte[] RESPONSE_CONTENT_TYPE =
        "CONTENT-TYPE: ".getBytes();

    private static final byte[] RESPONSE_CONTENT_LENGTH =
        "CONTENT-LENGTH: ".getBytes();

   private static final byte[] CRLF =
        "\r\n".getBytes();

   /**
    * Path prefixes that select the GET branch: /description/<UDN>/DCPD.XML, /scpd/<UDN>/<encoded
    * service id>/SCPD.XML, /resource/<UDN>/<name> and /icons/<UDN>/<identity hash>.
    */
   private static final String DCPD_ALIAS = "/description/";

    private static final String DCPD_XML = "/DCPD.XML";

    private static final String SCPD_ALIAS = "/scpd/";

    private static final String SCPD_XML = "/SCPD.XML";

    private static final String RES_ALIAS = "/resource/";

    private static final String ICON_ALIAS = "/icons/";

    /**
     * Marker searched for in the M-POST MAN header. The text after it is the prefix of the
     * namespaced SOAPACTION header.
     */
    private static final String NS = "ns=";



    /**
     * The JVM default locale, lower-cased with underscores turned into hyphens: en_US becomes
     * en-us, the hyphenated form used by ACCEPT-LANGUAGE.
     */
    private static final String DEFAULT_LOCALE;

    static {
        StringBuffer sb = new StringBuffer(Locale.getDefault().toString().toLowerCase());
        // Each pass searches again from the start and replaces one underscore, so every underscore
        // is replaced: de_DE_POSIX gives de-de-posix.
        for(int i = sb.toString().indexOf('_'); i >-1; i = sb.toString().indexOf('_')) {
            sb.setCharAt(i, '-');
        }
        DEFAULT_LOCALE = sb.toString();
    }

    /**
     * The command is trimmed and upper-cased only to choose a handler; each handler then checks
     * the raw command again, case-sensitively. A method matching none of these prefixes gets no
     * response.
     */
    public void parseRequest(HttpSession session) {

        String cmd = session.getCommandString().trim().toUpperCase();

        if (cmd.startsWith("GET")) {

            runGet(session);

        } else if (cmd.startsWith("POST") || cmd.startsWith("M-POST")) {

            runPost(session);

        } else if (cmd.startsWith("SUBSCRIBE") || cmd.startsWith("UNSUBSCRIBE")) {

            runSubscribe(session);

        }
    }

    /**
     * Takes the request URI, chooses a branch by its path prefix, and writes status line, date,
     * headers and body straight to the session's stream; any Throwable ends in a 400 via
     * HttpServer.sendError.
     */
    public void runGet(HttpSession session) {
        try {
            // Read timeout of 1500 ms for this session, shorter than the 3000 ms used for control
            // requests.
            session.setSoTimeout(1500);

            // Only an upper-case GET passes; anything else returns without writing a response.
            if (!session.getCommandString().startsWith("GET")) {
                return;
            }

            if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                Logger.trace(0, 
                    "HttpHandler.java", 
                    86, 
                    "HttpHandler", 
                    "runGet",
                    "GET request accepted from " +
                    session.getRemoteInetAddress().getHostAddress() +
                    "\r\nUser Agent: " +
                    session.getHeaders().get("USER-AGENT"),
                    null
                    );
            }

            String loc = null;
            String locale = null;
            try {
                // The URI is the text between the first space and the first "HTTP": "GET
                // /icons/uuid-1/12345 HTTP/1.1" gives "/icons/uuid-1/12345". If either marker is
                // missing, substring throws, a 400 is written, and loc stays null so no branch
                // below runs.
                loc = session.getCommandString()
                    .substring(session.getCommandString().indexOf(' '),
                    session.getCommandString().indexOf("HTTP")).trim();
            } catch (StringIndexOutOfBoundsException siobe) {
                OutputStream os = session.getOutputStream();
                os.write(HttpServer.httpBadRequest);
                os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                os.write(CRLF);
                os.write(CRLF);
                Logger.trace(2,
                    "HttpHandler.java",
                    100,
                    "HttpHandler",
                    "runGet",
                    "Bad request! Command: " + session.getCommandString(),
                    null);
            }

            if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                Logger.trace(0, "HttpHandler.java", 102, "HttpHandler", "runGet", "Resource: " + loc, null);
            }

            // The ACCEPT-LANGUAGE value is passed as is to the generators and resource lookups.
            // When the header is missing, the DEFAULT_LOCALE constant itself is used, and the
            // later reference comparisons use that to leave out CONTENT-LANGUAGE.
            locale = (String) session.getHeaders().get("ACCEPT-LANGUAGE");
            locale = (locale == null) ? DEFAULT_LOCALE : locale;

            // An empty or unparsed URI writes nothing further.
            if (loc != null && loc.length() > 0) {

                // The cache is read from the static field on every request; when it is null, the
                // method returns without a response.
                Cache cache = SSDPClient.cache;

                if (null == cache) {
                    return;
                }

                if (loc.startsWith(DCPD_ALIAS) && loc.endsWith(DCPD_XML)) {

                    // The UDN lies between the 13-character alias and "/DCPD.XML":
                    // "/description/uuid-1/DCPD.XML" gives "uuid-1".
                    int i = DCPD_ALIAS.length();
                    int j = loc.indexOf(DCPD_XML);
                    String UDN = loc.substring(i, j);
                    ExportedDevice entry = cache.get(UDN);
                    OutputStream os = session.getOutputStream();
                    if (entry != null) {
                        try {
                            os.write(HttpServer.httpOKBytes);
                            os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                            os.write(CRLF);
                            os.write(RESPONSE_CONTENT_TYPE_LENGTH);
                            // The size and the body are both computed with the same locale and the
                            // local address the client connected to, so CONTENT-LENGTH matches the
                            // bytes genDCPD writes.
                            os.write((XMLGenerator.getDCPDSize(entry, locale, session.getLocalInetAddress()).toString()).getBytes());
                            if (locale != DEFAULT_LOCALE) {                                
                                os.write(CRLF);
                                os.write(RESPONSE_CONTENT_LANGUAGE);
                                os.write(locale.getBytes());
                            }
                            os.write(CRLF);
                            os.write(CRLF);

                            XMLGenerator.genDCPD(entry, os, locale, session.getLocalInetAddress());
                        } catch (IOException ex) {
                            Logger.trace(1, "HttpHandler.java", 133, "HttpHandler", "runGet",
                                "Unexpected error: " + ex, ex);
                            return;
                        }
                    } else {
                        // Unknown UDN: a 404 status, the date, and an empty header block with no
                        // body.
                        os.write(HttpServer.httpNotFound);
                        os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                        os.write(CRLF);
                        os.write(CRLF);
                    }
                } else if (loc.startsWith(SCPD_ALIAS) && loc.endsWith(SCPD_XML)) {

                    //search for the description in cache

                    int i = SCPD_ALIAS.length();
                    int j = loc.indexOf(SCPD_XML);
                    // The middle part holds "<UDN>/<encoded service id>" and is split at its first
                    // slash: "/scpd/uuid-1/svc2/SCPD.XML" gives UDN "uuid-1" and SID "svc2".
                    // Without a slash, substring throws and the outer catch sends a 400.
                    loc = loc.substring(i, j).trim();
                    String UDN =loc.substring(0, loc.indexOf('/'));
                    String SID = loc.substring(loc.indexOf('/')+1);
                    ExportedDevice entry = cache.get(UDN);
                    OutputStream os = session.getOutputStream();
                    // Stays true unless a matching service was written, so an unknown device, an
                    // empty service list or no matching ID all fall through to the 404 below.
                    boolean notSend = true;
                    if (entry != null) {
                        ExportedService[] servs = entry.getServices();
                        if (servs != null && servs.length > 0) {
                            for (int x=0; x < servs.length; x++) {
                                if (servs[x].getEncodedID().equals(SID)) {
                                    os.write(HttpServer.httpOKBytes);
                                    os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                                    os.write(CRLF);
                                    os.write(RESPONSE_CONTENT_TYPE_LENGTH);
                                    // The length comes from the cache by UDN and SID, while the
                                    // body is generated from the matched service object.
                                    os.write((cache.getSCPDSize(UDN, SID).toString()).getBytes());
                                    if (locale != DEFAULT_LOCALE) {
                                        os.write(CRLF);
                                        os.write(RESPONSE_CONTENT_LANGUAGE);
                                        os.write(locale.getBytes());
                                    }
                                    os.write(CRLF);
                                    os.write(CRLF);
                                    XMLGenerator.genSCPD(servs[x], os);
                                    notSend = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (notSend) {
                        os.write(HttpServer.httpNotFound);
                        os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                        os.write(CRLF);
                        os.write(CRLF);
                    }
                } else if(loc.startsWith(RES_ALIAS)) {
                    int i = RES_ALIAS.length();
                    // Splits at the last slash, so the resource name cannot contain one:
                    // "/resource/uuid-1/logo.png" gives "uuid-1" and "logo.png". With no slash
                    // after the alias, the last slash is the alias's own, substring(10, 9) throws
                    // and a 400 follows.
                    int j = loc.lastIndexOf('/');
                    String UDN = loc.substring(i, j);
                    String resName = loc.substring(j+1);
                    ExportedDevice entry = cache.get(UDN);
                    OutputStream os = session.getOutputStream();
                    InputStream iss = null;
                    // Resources are served only for extended devices. Because of short-circuiting,
                    // the stream is opened only after the entry and isExtended checks pass, and a
                    // null stream means 404.
                    if (entry != null && entry.isExtended()
                        && (iss = entry.getResourceInputStream(resName, locale)) != null ) {
                        os.write(HttpServer.httpOKBytes);
                        os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                        os.write(CRLF);
                        os.write(RESPONSE_CONTENT_TYPE);
                        // Devices flagged isNewEx get a locale-aware MIME lookup; others use the
                        // name-only variant.
                        if (entry.isNewEx()) {
                            os.write(entry.getResourceMIMEType(resName, locale).getBytes());
                        } else {
                            os.write(entry.getResourceMIMEType(resName).getBytes());
                        }
                        if (locale != DEFAULT_LOCALE) {
                            os.write(CRLF);
                            os.write(RESPONSE_CONTENT_LANGUAGE);
                            os.write(locale.getBytes());
                        }
                        // CONTENT-LENGTH is sent only for a positive size. Otherwise the body
                        // follows with no length header.
                        long l = entry.getResourceSize(resName, locale);
                        if (l > 0) {
                            os.write(CRLF);
                            os.write(RESPONSE_CONTENT_LENGTH);
                            os.write((String.valueOf(l)).getBytes());
                        }
                        os.write(CRLF);
                        os.write(CRLF);
                        byte[] buffer = new byte[4192];
                        try {
                            // b_read starts at 0, so the first pass writes nothing. Each read
                            // count is then written until read returns -1, and finally closes the
                            // stream even if a write fails.
                            for (int b_read=0; b_read != -1; b_read=iss.read(buffer)) {
                                os.write(buffer, 0, b_read);
                            }
                        } finally {
                            iss.close();
                        }
                    } else {
                        os.write(HttpServer.httpNotFound);
                        os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                        os.write(CRLF);
                        os.write(CRLF);
                    }
                } else if(loc.startsWith(ICON_ALIAS)) {

                    int i = ICON_ALIAS .length();
                    // The last path segment is the decimal System.identityHashCode of the icon,
                    // for example "/icons/uuid-1/12345".
                    int j = loc.lastIndexOf('/');
                    String UDN = loc.substring(i, j);
                    String resName = loc.substring(j+1);
                    int iconHash = 0;
                    try {
                        // A value that cannot be parsed is logged and leaves iconHash at 0, which
                        // normally matches no icon and leads to a 404.
                        iconHash = Integer.parseInt(resName.toUpperCase().trim(), 10);
                    } catch (Exception e) {
                        Logger.trace(1, "HttpHandler.java", 238, "HttpHandler", "runGet",
                            "An error while parsing an icon hash: " + resName, e);
                    }
                    ExportedDevice entry = cache.get(UDN);
                    OutputStream os = session.getOutputStream();
                    if (entry != null) {
                        UPnPIcon[] icons = entry.getIcons(locale);
                        UPnPIcon theIcon = null;
                        // Icons are matched by identity hash against the array returned for this
                        // locale, so the URL must have been built from these same instances. The
                        // loop does not break, so the last match wins.
                        for (int iconIdx = 0; iconIdx < icons.length; iconIdx++) {
                            if (System.identityHashCode(icons[iconIdx]) == iconHash) {
                                theIcon = icons[iconIdx];
                            }
                        }
                        InputStream iss = null;
                        if (theIcon != null && (iss = theIcon.getInputStream()) != null ) {
                            os.write(HttpServer.httpOKBytes);
                            os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                            os.write(CRLF);
                            os.write(RESPONSE_CONTENT_TYPE);
                            // Icon replies carry only the content type: no CONTENT-LENGTH or
                            // CONTENT-LANGUAGE.
                            os.write(theIcon.getMimeType().getBytes());
                            os.write(CRLF);
                            os.write(CRLF);
                            byte[] buffer = new byte[4192];
                            try {
                                for (int b_read=0; b_read != -1; b_read=iss.read(buffer)) {
                                    os.write(buffer, 0, b_read);
                                }
                            } finally {
                                iss.close();
                            }
                        } else {
                            os.write(HttpServer.httpNotFound);
                            os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                            os.write(CRLF);
                            os.write(CRLF);
                        }
                    } else {
                        os.write(HttpServer.httpNotFound);
                        os.write(DateFormat.format(System.currentTimeMillis()).getBytes());
                        os.write(CRLF);
                        os.write(CRLF);
                    }
                } else {
                    // Any other path gets a 404 through HttpServer.sendError, unlike the branches
                    // above that write the status bytes themselves.
                    HttpServer.sendError(session, HttpServer.httpNotFound);
                }
            }
        } catch (Throwable t) {
            // Anything thrown above, including failed substring splits and read errors, is logged
            // and answered with a 400.
            Logger.trace(1, "HttpHandler.java", 285, "HttpHandler", "runGet",
                "An error while processing GET request.", t);
            HttpServer.sendError(session, HttpServer.httpBadRequest);
        }
    }
    
    /**
     * Finds the SOAP action and the target service from a POST or M-POST, then hands the session
     * to ControlManager, which writes the reply. QueryStateVariable skips the content-type and
     * path checks and goes to query instead of invoke.
     */
    public void runPost(HttpSession session) {
        try {
            session.setSoTimeout(3000);

            String action = "";
            String man = "";
            String ns = "";
            // Request target, taken from between the POST and HTTP/ markers; the control path
            // checks below use it.
            String to = Shared.extractString(session.getCommandString(), "POST", "HTTP/");

            
            String type = (String) session.getHeaders().get("CONTENT-TYPE");

            if (session.getCommandString().startsWith("POST")) {
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0, 
                        "HttpHandler.java", 
                        298, 
                        "HttpHandler", 
                        "runPost",
                        "POST request accepted from " 
                        + session.getRemoteInetAddress().getHostAddress()
                        + "\r\nOn " 
                        + session.getLocalInetAddress().getHostAddress(),
                        null
                        );
                }

                // Plain POST reads SOAPACTION directly; its value keeps the surrounding double
                // quotes.
                action = (String) session.getHeaders().get("SOAPACTION");

            } else if (session.getCommandString().startsWith("M-POST")) {

                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0, "HttpHandler.java", 302, "HttpHandler", "runPost",
                        "M-POST request accepted from " + session.getRemoteInetAddress().getHostAddress(), null);

                }
                // For a MAN value such as '"...envelope/"; ns=01', ns becomes "01" and the action
                // is read from the "01-SOAPACTION" header.
                man = (String) session.getHeaders().get("MAN");

                ns = man.substring(man.indexOf(NS) + NS.length());

                action = (String) session.getHeaders().get(ns + "-" + "SOAPACTION");

            }

            // A missing or empty action gets a 400; this also covers the case where no SOAPACTION
            // header was read.
            if (action == null || action.length() < 1) {

                HttpServer.sendError(session, HttpServer.httpBadRequest);

                return;
            }

            ControlManager controlManager = SSDPClient.ctrlMan;
            Cache cache = SSDPClient.cache;

            // Without a control manager or cache, the request gets no response.
            if (null == controlManager || null == cache) {
                return;
            }

            // The comparison includes the quotes carried by the header value. Other actions need a
            // text/xml CONTENT-TYPE and a target starting with /control/ or control/, or they get
            // a 400.
            if (!action.equals("\"urn:schemas-upnp-org:control-1-0#QueryStateVariable\"")) {
                if (type == null || type.indexOf("text/xml") == -1 || !(to.startsWith("/control/") || to.startsWith("control/"))) {
                    HttpServer.sendError(session, HttpServer.httpBadRequest);
                    return;
                }
            }

            // The action name is taken from the quoted action, between '#' and the closing quote.
            String actionName = Shared.extractStringT(action, "#", "\"");

            if (!action.equals("\"urn:schemas-upnp-org:control-1-0#QueryStateVariable\"")){
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0, "HttpHandler.java", 321, "HttpHandler", "runPost",
                        "HttpHandler::runPost - Action Name = " + actionName, null);
                }
            }
            
            // For "/control/uuid-1/svc2", dev is the segment after "control/" ("uuid-1") and serv
            // is the text after the last slash ("svc2").
            String dev = Shared.extractStringT(to, "control/", "/").trim();
            String serv = to.substring(to.lastIndexOf('/') + 1).trim();

            ExportedDevice device = cache.get(dev);
            if (null == device) {
                HttpServer.sendError(session, HttpServer.httpNotFound);
                return;
            }
            if (!action.equals("\"urn:schemas-upnp-org:control-1-0#QueryStateVariable\"")){
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0, "HttpHandler.java", 325, "HttpHandler", "runPost",
                        "HttpHandler::runPost - device  = " + device.getUDN(), null);
                }
            }

            // The first service whose encoded ID equals serv receives the call, and the manager
            // writes the response. If nothing matches, the method falls through to the 404.
            ExportedService[] servs = device.getServices();

            if (servs != null && servs.length > 0) {
                for (int i = 0; i < servs.length; i++) {
                    if (servs[i].getEncodedID().equals(serv)) {
                        if (!action.equals("\"urn:schemas-upnp-org:control-1-0#QueryStateVariable\"")){
                            if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                                Logger.trace(0, "HttpHandler.java", 330, "HttpHandler", "runPost",
                                    "HttpHandler::runPost - Service = " + servs[i].getID(), null);
                            }
                            controlManager.invoke(session, servs[i], actionName);
                        } else {
                            controlManager.query(session, servs[i]);
                        }
                        return;
                    }
                }
            }

            HttpServer.sendError(session, HttpServer.httpNotFound);
        } catch (Exception e) {
            // Failures here are only logged; no error response is sent from this catch.
            Logger.trace(1, "HttpHandler.java", 363, "HttpHandler", "runPost", 
                "An error while processing post request.", e);
        }
    }



    /**
     * Handles event subscriptions. A SUBSCRIBE with a SID is a renewal; one without a SID is a new
     * subscription and needs CALLBACK, NT and an eventSub path. UNSUBSCRIBE needs only a SID.
     * Replies are written by EventManager or sent as error statuses here.
     */
    public void runSubscribe(HttpSession session) {
   
        EventManager eventManager = SSDPClient.evman;
        Cache cache = SSDPClient.cache;

        if (null == eventManager || null == cache) {
            return;
        }

        try {
            // Read timeout of 500 ms, the shortest of the three handlers.
            session.setSoTimeout(500);

            if (session.getCommandString().startsWith("SUBSCRIBE")) {

                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0, "HttpHandler.java", 376, "HttpHandler", "runSubscribe",
                            "SUBSCRIBE request accepted from "
                            + session.getRemoteInetAddress().getHostAddress(), null);
                }

                // The target lies between the method name and the last space: "SUBSCRIBE
                // /eventSub/uuid-1/svc2 HTTP/1.1" gives "/eventSub/uuid-1/svc2".
                String to = session.getCommandString().substring(
                    "SUBSCRIBE".length(), session.getCommandString().lastIndexOf(' ')).trim();
                String callback = (String) session.getHeaders().get("CALLBACK");

                if (callback != null) {
                    // Only the URL inside the angle brackets is kept.
                    callback = Shared.extractStringT(callback, "<", ">").trim();
                }
                
                String nt = (String) session.getHeaders().get("NT");

                


                String sid = (String) session.getHeaders().get("SID");

                // A renewal must carry SID alone. Any NT or CALLBACK header, even an empty one,
                // gives a 400.
                if (sid != null && sid.length() > 0) {
                    if (nt != null || callback != null) {
                        HttpServer.sendError(session, HttpServer.httpBadRequest);
                        return;
                    }
                    eventManager.resubscribe(session, sid);
                } else {
                    // A new subscription gets 412 if CALLBACK is missing, empty or does not start
                    // with HTTP (any case), if NT is not exactly upnp:event, or if the target is
                    // not under eventSub/.
                    if (null == callback || callback.length() <= 0  || !"upnp:event".equals(nt)
                        || (!to.startsWith("eventSub/") && !to.startsWith("/eventSub/"))
                        || !callback.toUpperCase().startsWith("HTTP")) {
                        HttpServer.sendError(session, HttpServer.httpPreconditionFailed);
                        return;
                    }
                    // The same split as for control paths: the segment after "eventSub/" is the
                    // UDN, and the text after the last slash is the encoded service ID.
                    String dev = Shared.extractStringT(to, "eventSub/", "/").trim();
                    String serv = to.substring(to.lastIndexOf('/') + 1).trim();

                    ExportedDevice device = cache.get(dev);

                    if (null == device) {
                        HttpServer.sendError(session, HttpServer.httpNotFound);
                        return;
                    }

                    ExportedService[] servs = device.getServices();
                    
                    if (servs != null && servs.length > 0) {
                        for (int i = 0; i < servs.length; i++) {
                            if (servs[i].getEncodedID().equals(serv)) {
                                // The manager receives the session so it can write the reply,
                                // together with the callback URL, the device and the matched
                                // service.
                                eventManager.subscribe(session, callback, device, servs[i]);
                                return;
                            }
                        }
                    }
                    HttpServer.sendError(session, HttpServer.httpNotFound);
                }
            } else if (session.getCommandString().startsWith("UNSUBSCRIBE")) {

                String callback = (String) session.getHeaders().get("CALLBACK");
                String nt = (String) session.getHeaders().get("NT");
                String sid = (String) session.getHeaders().get("SID");

                if (sid != null && sid.length() > 0) {
                    // Unlike SUBSCRIBE, empty NT or CALLBACK values are tolerated here; only
                    // non-empty ones cause a 400.
                    if ((nt != null && nt.length() != 0)
                            || (callback != null && callback.length() != 0)) {
                        HttpServer.sendError(session, HttpServer.httpBadRequest);
                        return;
                    }
                    
                    // The "uuid:" prefix is stripped, so unsubscribe receives the bare ID, while
                    // resubscribe above gets the SID unchanged.
                    if (sid.startsWith("uuid:")){
                        sid = sid.substring("uuid:".length());
                    }

                    eventManager.unsubscribe(session, sid);

                } else {
                    // UNSUBSCRIBE without a SID gets 412.
                    HttpServer.sendError(session, HttpServer.httpPreconditionFailed);
                    return;
                }
            }
        } catch (Throwable t) {
            // Failures are only logged; the client gets no error response from this catch.
            Logger.trace(1, "HttpHandler.java", 445, "HttpHandler", "runSubscribe",
                "An error while subscribing.", t);

        }
    }




}
