package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.xml.parser.CharSet;

/**
 * Config constants for the uPnP stack.
 * 
 * 
 */
public class UPnPConstants {
    /**
     * Internal HTTP header key for the HTTP HEADER 'EXPECT'.
     */
    public static final String HH_EXPECT = "EXPECT";
    /**
     * Internal HTTP header key for the HTTP HEADER 'ACCEPT-LANGUAGE'.
     */
    public static final String HH_ACCEPT_LANGUAGE = "ACCEPT-LANGUAGE";
    /**
     * Internal HTTP header key for the HTTP HEADER 'CONTENT-LENGTH'.
     */
    public static final String HH_CONTENT_LENGTH = "CONTENT-LENGTH";
    /**
     * Internal HTTP header key for the HTTP HEADER 'CONTENT-TYPE'.
     */
    public static final String HH_CONTENT_TYPE = "CONTENT-TYPE";
    /**
     * Internal HTTP header key for the HTTP HEADER 'TRANSFER-ENCODING'.
     */
    public static final String HH_TRANSFER_ENCODING = "TRANSFER-ENCODING";
    /**
     * Internal HTTP header key for the HTTP HEADER 'SOAPACTION'.
     */
    public static final String HH_SOAPACTION = "SOAPACTION";
    /**
     * Internal HTTP header key for the HTTP HEADER 'MAN'.
     */
    public static final String HH_MAN = "MAN";
    /**
     * Internal HTTP header key for the HTTP HEADER 'CALLBACK'.
     */
    public static final String HH_CALLBACK = "CALLBACK";
    /**
     * Internal HTTP header key for the HTTP HEADER 'TIMEOUT'.
     */
    public static final String HH_TIMEOUT = "TIMEOUT";
    /**
     * Internal HTTP header key for the HTTP HEADER 'SID'.
     */
    public static final String HH_SID = "SID";
    /**
     * Internal HTTP header key for the HTTP HEADER 'HOST'.
     */
    public static final String HH_HOST = "HOST";
    /**
     * Internal HTTP header key for the HTTP HEADER 'SEQ'.
     */
    public static final String HH_SEQ = "SEQ";
    /**
     * Internal HTTP header key for the HTTP HEADER 'NT'.
     */
    public static final String HH_NT = "NT";
    /**
     * Internal HTTP header key for the HTTP HEADER 'NTS'.
     */
    public static final String HH_NTS = "NTS";
    /**
     * Internal HTTP header key for the HTTP HEADER 'SERVER'.
     */
    public static final String HH_SERVER = "SERVER";
    /**
     * Internal HTTP header key for the HTTP HEADER 'User-Agent'.
     */
    public static final String HH_USER_AGENT = "User-Agent";
    /**
     * HTTP Version header.
     */
    public static final String HH_HTTP11 = "HTTP/1.1";
    /**
     * Internal HTTP header key Connection header "CONNECTION: close".
     */
    public static final String HTTP_CONNECTION_CLOSE_RN = "CONNECTION: close\r\n";
    /**
     * UPnP predefined header key 'NT' value.
     */
    public static final String HH_UPNP_EVENT = "UPNP:EVENT";
    /**
     * UPnP predefined header key 'NT' value.
     */
    public static final String HH_UPNP_PROPERTI_CHANGE = "UPNP:PROPCHANGE";
    /**
     * Internal HTTP header value for the HTTP HEADER 'TRANSFER-ENCODING:
     * 'CHUNKED'.
     */
    public static final String HH_VAL_TRANSFER_ENCODING_CHUNKED = "chunked";
    /**
     * SSDP predefined header key 'NTS' value.
     */
    public static final String SSDP_ALIVE = "SSDP:ALIVE";
    /**
     * SSDP predefined header key 'NTS' value.
     */
    public static final String SSDP_BYEBYE = "SSDP:BYEBYE";
    /**
     * SSDP root device header key 'NT' value.
     */
    public static final String SSDP_UPNP_ROOTDEVICE = "UPNP:ROOTDEVICE";
    /**
     * 100-Continue header value for the HTTP HEADER 'EXPECT'.
     */
    public static final String EXPECTATION_100_CONTINUE = "100-continue";
    /**
     * 'UPnP/1.0' common HTTP header.
     */
    public static final String UPNP_10 = "UPnP/1.0";
    /**
     * "NOTIFY * HTTP/1.1" common SSDP header.
     */
    public static final String NOTIFY = "NOTIFY * HTTP/1.1";
    /**
     * 500 code
     */
    public static final String HTTP500 = "500";
    /**
     * 200 code
     */
    public static final String HTTP200 = "200";
    /**
     * 405 code
     */
    public static final String HTTP405 = "405";
    /**
     * HTTP/1.1 200 OK header
     */
    public static final String HTTP_11_OK = "HTTP/1.1 200 OK";
    /**
     * HTTP/1.1 200 OK common HTTP header.
     */
    public static final byte[] BA_HTTP_11_OK_RN_RN = "HTTP/1.1 200 OK\r\n\r\n".getBytes();
    /**
     * "HTTP/1.1 100 Continue" common HTTP header.
     */
    public static final byte[] BA_HTTP_11_CONTINUE_RN_RN = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();
    /**
     * Internal HTTP header key Connection header as byte array "CONNECTION:
     * close".
     */
    public static final byte[] BA_HTTP_CONNECTION_CLOSE_RN = HTTP_CONNECTION_CLOSE_RN.getBytes();
    /**
     * HTTP/1.1 412 Precondition Failed byte array
     */
    public static final byte[] BA_ERROR_412 = "HTTP/1.1 412 Precondition Failed\r\nCONNECTION: close\r\n\r\n".getBytes();
    /**
     * HTTP/1.1 400 Bad Request byte array
     */
    public static final byte[] BA_ERROR_400 = "HTTP/1.1 400 Bad Request\r\nCONNECTION: close\r\n\r\n".getBytes();
    /**
     * Version string used to report an unknown version.
     */
    public static final String UNKNOWN_VERSION = "Unknown version";
    /**
     * OS name used to report unknown OS name.
     */
    public static final String UNKNOWN_OS_NAME = "Unknown OS name";
    /**
     * String used to report unknown OSGi Framework version.
     */
    public static final String UNKNOWN_FW_VERSION = "Unknown OSGi Framework/" + UNKNOWN_VERSION;
    /**
     * Name of the server product.
     */
    public static final String MBS_NAME = "ZalnoRen mBedded Server";
    /**
     * HTTP request header method GET.
     */
    public static final String HTTP_METHOD_GET = "GET";
    /**
     * HTTP request header method POST
     */
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * HTTP request header method M-POST
     */
    public static final String HTTP_METHOD_MPOST = "M-POST";
    /**
     * HTTP request header method SUBSCRIBE
     */
    public static final String HTTP_METHOD_SUBSCRIBE = "SUBSCRIBE";
    /**
     * HTTP request header method UNSUBSCRIBE
     */
    public static final String HTTP_METHOD_UNSUBSCRIBE = "UNSUBSCRIBE";
    /**
     * HTTP request header method NOTIFY
     */
    public static final String HTTP_METHOD_NOTIFY = "NOTIFY";

    /**
     * Ends with a space, dash, space separator so message text can follow directly.
     */
    public static final String DEBUGB = "[UPnPDriver] - ";

    /**
     * CRLF, the line terminator used in HTTP and SSDP messages.
     */
    public static final String RN = "\r\n";
    /**
     * The same two characters as RN in the opposite order; the two are not interchangeable.
     */
    public static final String NR = "\n\r";
    public static final String N = "\n";
    public static final String R = "\r";

    /* PROPERTIES */

    // default values

    public static final int PROPERTY_DEF_VAL_SUBSCRIBTION_MAX_RETRIES = 0;
    /**
     * Serverless multicast operation is off unless its property turns it on.
     */
    public static final boolean PROPERTY_DEF_VAL_ENABLE_MULTICASTSERVERLESS_OPERATION = false;
    /**
     * The default range spans 100 ports (40144 - 40044); keep the maximum at or above the minimum
     * when changing either.
     */
    public static final int PROPERTY_DEF_VAL_HTTP_SERVER_MAXPORT = 40144;
    public static final int PROPERTY_DEF_VAL_HTTP_SERVER_MINPORT = 40044;
    /**
     * 1900 is the SSDP multicast port defined by UPnP.
     */
    public static final int PROPERTY_DEF_VAL_MULTICAST_PORT = 1900;

    // names

    /**
     * For debugging. Indicates whether localhost operations would be possible
     * through the UPnP Control Point.
     */
    public static final String PROPERY_ENABLE_LOCALHOST_OPERATIONS = "mbs.upnp.enable_localhost_operations";
    /**
     * Property name only; no default value is declared for it here.
     */
    public static final String PROPERY_DISABLE_MULTIPLE_INTERFACES = "mbs.upnp.disable_multiple_interfaces";

    /**
     * The constant for the HTTP Client Timeout Property.
     */
    public static final String PROPERTY_HTTP_GET_TIMEOUT = "mbs.upnp.http.client.getoperationtimeout";
    /**
     * The constant for the uPnP Multicast port taken from the system
     * properties.
     */
    public static final String PROPERTY_MULTICAST_PORT = "mbs.upnp.multicast.port";
    /**
     * The constant for minimum port in the HTTP Server accept port range taken
     * from the system properties.
     */
    public static final String PROPERTY_HTTP_SERVER_MINPORT = "mbs.upnp.http.server.portrange.minimum";
    /**
     * The constant for maximum port in the HTTP Server accept port range taken
     * from the system properties.
     */
    public static final String PROPERTY_HTTP_SERVER_MAXPORT = "mbs.upnp.http.server.portrange.maximum";
    /**
     * The constant for disable control point property taken from the system
     * properties.
     */
    public static final String PROPERTY_DISABLE_CP = "mbs.upnp.cp.disable";
    /**
     * The constant for disable export property taken from the system
     * properties.
     */
    public static final String PROPERTY_DISABLE_EM = "mbs.upnp.export.disable";
    /**
     * The constant for the ignore invalid scpds property taken from the system
     * properties.
     */
    public static final String PROPERTY_IGNORE_INVALID_SCPDS = "mbs.upnp.cp.ignoreInvalidSCPDs";
    /**
     * The constant for the (always) ignore scpds property taken from the system
     * properties.
     */
    public static final String PROPERTY_IGNORE_SCPDS = "mbs.upnp.cp.ignoreSCPDs";
    /**
     * Property for always reading the DCPDs from the devices.
     */
    public static final String PROPERTY_ALWAYS_READ_DCPDS = "mbs.upnp.cp.alwaysReadDCPDs";
    /**
     * The constant for the ipv4 only usage property taken from the system
     * properties.
     */
    public static final String PROPERTY_UPNP_START_IN_IPV4_MODE = "mbs.upnp.ipv4.only";
    /**
     * The constant for the muticast serverless mode property taken from the
     * system properties.
     */
    public static final String PROPERTY_ENABLE_MULTICASTSERVERLESS_OPERATION = "mbs.upnp.multicast.serverless.operation";
    /**
     * The constant for the watchdog property name taken from the system
     * properties.
     */
    public static final String PROPERTY_WATCHDOG = "mbs.upnp.watchdog";
    /**
     * The constant for the watchdog timeout property name taken from the system
     * properties.
     */
    public static final String PROPERTY_WATCHDOG_TIMEOUT = "mbs.upnp.watchdog.timeout";
    /**
     * The value string is spelled "subscription" although the constant name is not; the string is
     * what gets looked up. Its default is PROPERTY_DEF_VAL_SUBSCRIBTION_MAX_RETRIES, which is 0.
     */
    public static final String PROPERTY_SUBSCRIBTION_MAX_RETRIES = "mbs.upnp.subscription.maxRetries";
    /**
     * The constant for the server socket timeout taken from the system
     * properties.
     */
    public static final String PROPERTY_SERVER_SOCKET_TIMEOUT = "mbs.upnp.server.socket.timeout";
    /**
     * The constant for the TTL.
     */
    public static final String PROPERTY_TTL = "mbs.upnp.TTL";
    /**
     * The constant for the socket timeout taken from the system properties.
     */
    public static final String PROPERTY_SOCKET_TIMEOUT = "mbs.upnp.socket.timeout";
    /**
     * The constant for the uPnP stop timeout.
     */
    public static final String PROPERTY_STOP_TIMEOUT = "mbs.upnp.stop.timeout";
    /**
     * The variable of the argument "true" representation.
     */
    public static final String PROPERTY_ACTION_ARGUMENT_VAL_TRUE = "mbs.upnp.action.argument.valueTrue";
    /**
     * The variable of the argument "false" representation.
     */
    public static final String PROPERTY_ACTION_ARGUMENT_VAL_FALSE = "mbs.upnp.action.argument.valueFalse";
    /**
     * The constant for the property name of the IP address that the stack
     * should bind to.
     */
    public static final String PROPERTY_BIND_ADDRESS = "upnp.bind.address";
    /**
     * The constant for the property name for the network interfaces on which
     * the upnp stack should bind
     */
    public static final String PROPERTY_BIND_INTERFACES = "mbs.upnp.bind.interfaces";
    /**
     * Sets Content-Length threshold for draining the posted data.
     */
    public static final String PROPERTY_MAX_DRAIN_BYTES = "mbs.upnp.http.maxDrainBytes";

    // values

    /**
     * The values depending on the default properties.
     */
    public static final int PROPERTY_DEF_VAL_MAX_DRAIN_BYTES = 65536;
    /**
     * Initial value of propertyValServerSocketTimeout; for java.net sockets a timeout of 0 means
     * wait without limit. The client socket timeout starts at 5000 instead.
     */
    public static final int PROPERTY_DEF_VAL_SOCKET_TIMEOUT = 0;

    // those are real values
    /**
     * The variable of the argument "true" representation.
     */
    public static String propertyActionArgumentValTrue = "1";
    /**
     * The variable of the argument "false" representation.
     */
    public static String propertyActionArgumentValFalse = "0";
    /**
     * The variable of the server socket timeout.
     */
    public static int propertyValServerSocketTimeout = UPnPConstants.PROPERTY_DEF_VAL_SOCKET_TIMEOUT;
    /**
     * The variable of the socket timeout.
     */
    public static int propertyValSocketTimeout = 5000;
    /**
     * The number of elapsed hops that a multicast packet can pass before it
     * times out and 'dies'.
     */
    public static int propertyValTTL = -1;
    /**
     * Content-Length threshold for draining the posted data.
     */
    public static int propertyValMaxDrainBytes = PROPERTY_DEF_VAL_MAX_DRAIN_BYTES;

    /**
     * Default value of the watchdog property.
     */
    public static final boolean PROPERTY_DEF_VAL_WATCHDOG = false;
    /**
     * Default value of the watchdog timeout.
     */
    public static final long PROPERTY_DEF_VAL_WATCHDOG_TIMEOUT = 30000;
    /**
     * Whether watchdog is enabled.
     */
    public static transient boolean propValWatchdog = PROPERTY_DEF_VAL_WATCHDOG;
    /**
     * Watchdog timeout.
     */
    public static transient long propValWatchdogTimeout = PROPERTY_DEF_VAL_WATCHDOG_TIMEOUT;

    /**
     * A constant for a property which signs uPnP to print logs.
     */
    public static final String PROPERTY_DEBUG = "mbs.upnp.debug";
    /**
     * A constant for a property which signs the framework to print logs on the
     * console.
     */
    public static final String PROPERTY_FW_LOG_ON_CONSOLE = "mbs.upnp.console";

    /**
     * MX is the maximum wait in seconds that a control point puts in an SSDP M-SEARCH;
     * PROPERTY_MX_PROP_NAME overrides this default of 30.
     */
    public static final int PROPERTY_DEF_VAL_MX = 30;
    /**
     * The name of the option for advanced configuration that allows for
     * explicit setting of the control points MX property.
     */
    public static final String PROPERTY_MX_PROP_NAME = "mbs.upnp.cp.mx";
    /**
     * The name of the option for advanced configuration that allows for
     * explicit setting of the control points MSearch interval property.
     */
    public static final String PROPERTY_MSEARCH_INTERVAL_PROP_NAME = "mbs.upnp.cp.msearchinterval";
    /**
     * The name of the option for advanced configuration that allows for
     * ignoring received ssdp alives for a given amount of time.
     */
    public static final String PROPERTY_IGNORE_SSDP_ALIVE_NAME = "mbs.upnp.cp.ignore_ssdpalive_for";
    /**
     * The name of the option for advanced configuration that allows for
     * ignoring received ssdp alives for which the devices DCPD location
     * header is invalid.
     */
    public static final String PROPERTY_IGNORE_INVALID_DCPD_LOCATION_FOR_NAME = "mbs.upnp.cp.invalid_location_header_for";
    /**
     * The name of the option for advanced configuration that allows for
     * allowing devices with different minor versions from the one promoted by
     * the UPnP to be accepted as UPnP devices.
     */
    public static final String PROPERTY_TRY_TO_PARSE_UNKNOWN_MINOR_VERSION_NAME = "mbs.upnp.cp.ignore-different-minor-version";
    /**
     * The name of the option for advanced configuration that allows for
     * skipping the update of the fake devices.
     */
    public static final String PROPERTY_SKIP_FAKE_DEVICE_UPDATES = "mbs.upnp.cp.skipFakeDeviceUpdates";

    /**
     * Indicates that the Control Point URL must replace the uPnP device's URL
     * with a constraint in its OSGi service properties
     */
    public static final String UPNP_CONTROL_POINT_URL_REPLACEMENT_SERVICE = "upnp.cp.upnpservice.url.replacement.service";
    /**
     * Indicates that the SCPD URL should be put as a property in the OSGi UPnP
     * service registration
     */
    public static final String UPNP_CONTROL_POINT_SCPD_URL = "upnp.cp.upnpservice.SCPDURL";
    /**
     * Indicates that the Control URL should be put as a property in the OSGi
     * UPnP service registration
     */
    public static final String UPNP_CONTROL_POINT_CONTROL_URL = "upnp.cp.upnpservice.controlURL";

    /**
     * Service property key for the event subscription URL, alongside the SCPD and control URL
     * keys. Like them it has no "mbs." prefix, unlike the configuration property names.
     */
    public static final String UPNP_CONTROL_POINT_EVENTSUB_URL = "upnp.cp.upnpservice.eventSubURL";

    /**
     * Service property key without the "mbs." prefix; PROPERTY_CLIENT_IP_FILTER is the
     * configuration property name.
     */
    public static final String UPNP_CONTROL_POINT_FILTER = "upnp.cp.filter";
    public static final String PROPERTY_CLIENT_IP_FILTER = "mbs.upnp.cp.ipFilter";

    /**
     * Prefix of UPnP TIMEOUT header values; a 1800 second timeout is written "SECOND-1800".
     */
    public static final String SECOND = "SECOND-";
    /**
     * Shared empty string constant.
     */
    public static final String EMPTY_STRING = "";

    /**
     * Required to check entity values
     */
    public static final CharSet ENTITY_LT = new CharSet("<");
    /**
     * One CharSet per XML predefined entity character: less-than, greater-than, quotation mark,
     * ampersand and apostrophe.
     */
    public static final CharSet ENTITY_GT = new CharSet(">");
    public static final CharSet ENTITY_QUOT = new CharSet("\"");
    public static final CharSet ENTITY_AMP = new CharSet("&");
    public static final CharSet ENTITY_APOS = new CharSet("'");

    /**
     * Property name only; no default value is declared for it here.
     */
    public static final String PROPERTY_SEND_BYEBYE_BEFORE_FIRST_ALIVE = "mbs.upnp.sendByebyeBeforeFirstAlive";
    /**
     * Property name only; no default value is declared for it here.
     */
    public static final String PROPERTY_DISABLE_MULTIPLE_DEVICE_ADS = "mbs.upnp.disable_multiple_device_ads";
    /**
     * Interned "out" string.
     */
    public static final String OUT = "out".intern();

}
