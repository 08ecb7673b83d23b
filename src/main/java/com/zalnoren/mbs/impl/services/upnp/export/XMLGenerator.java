/*
 * Builds the UPnP device description (DCPD) and service description (SCPD) XML as text in a
 * StringBuffer, then encodes it to UTF-8 bytes. Each size method builds the whole document and
 * measures it, and each gen method builds it again and writes it, so the CONTENT-LENGTH matches
 * the body only while the device or service data stays the same between the two calls.
 * appendDevice recurses through the embedded devices, and each level borrows its own pooled
 * DeviceProps to read the locale descriptions. valueToString turns Java values into UPnP strings
 * by the variable's data type; the SCPD uses it for default values.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.ISO8601;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Writes the device description (DCPD) and service description (SCPD)
 * documents of the exported devices and converts variable values to their
 * UPnP string form.
 * <p>
 * The URLs in the documents are the ones HttpHandler serves:
 * <ul>
 * <li><code>/scpd/&lt;encoded UDN&gt;/&lt;encoded service id&gt;/SCPD.XML</code>
 * <li><code>/control/&lt;encoded UDN&gt;/&lt;encoded service id&gt;</code>
 * <li><code>/eventSub/&lt;encoded UDN&gt;/&lt;encoded service id&gt;</code>
 * <li><code>/icons/&lt;encoded UDN&gt;/&lt;identity hash of the icon&gt;</code>
 * </ul>
 * relative to the URLBase, the HTTP root of the interface the request came on.
 * The size methods return the exact byte count the gen methods write
 * (it is sent as CONTENT-LENGTH).
 */
public class XMLGenerator {

    /**
     * Registers a per-class debug switch; the DCPD and SCPD traces are only built when
     * Logger.DEBUG is set and this switch is on.
     */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.XMLGenerator");

    /**
     * Every line in both documents ends in CRLF, and those two bytes per line count toward the
     * reported size.
     */
    private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";

    private static final String SPEC_VERSION =
        "<specVersion>\r\n<major>1</major>\r\n<minor>0</minor>\r\n</specVersion>\r\n";

    private static final String DEVICE_NS = "urn:schemas-upnp-org:device-1-0";

    private static final String SERVICE_NS = "urn:schemas-upnp-org:service-1-0";

    /**
     * Declared on the root element only when some device in the tree carries X_DLNADOC.
     */
    private static final String DLNA_NS = "urn:schemas-dlna-org:device-1-0";

    /** Holders of the device descriptions of a locale, while a DCPD is written. */
    private static final ObjectPool DEVICE_PROPS_POOL = new ObjectPool(new DeviceProps(), 2, 4, 2);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private XMLGenerator() {
    }

    //---------------------------- DCPD ----------------------------//

    /**
     * @param dev the device (normally the root)
     * @param locale the locale of the descriptions
     * @param localIface the interface the document is sent on
     * @return the byte size of the device description document
     */
    public static Long getDCPDSize(ExportedDevice dev, String locale, InetAddress localIface) {
        // Counts bytes, not chars: a friendlyName with a non-ASCII letter takes two or more UTF-8
        // bytes per such letter.
        return Long.valueOf(getDCPD(dev, locale, localIface).length);
    }

    /**
     * Writes the device description document (UTF-8).
     *
     * @param dev the device (normally the root)
     * @param os the stream to write to
     * @param locale the locale of the descriptions
     * @param localIface the interface the document is sent on
     */
    public static void genDCPD(ExportedDevice dev, OutputStream os, String locale, InetAddress localIface)
        throws IOException {
        os.write(getDCPD(dev, locale, localIface));
    }

    private static byte[] getDCPD(ExportedDevice dev, String locale, InetAddress localIface) {
        StringBuffer xml = new StringBuffer(2048);
        xml.append(XML_PROLOG);
        xml.append("<root xmlns=\"").append(DEVICE_NS).append('"');
        // The whole tree is scanned first because the dlna prefix must be declared on the root
        // start tag, which is written before any embedded device's dlna:X_DLNADOC element.
        if (hasDlnaDoc(dev)) {
            xml.append(" xmlns:dlna=\"").append(DLNA_NS).append('"');
        }
        xml.append(">\r\n");
        xml.append(SPEC_VERSION);
        // The URLBase depends on the interface, so the same device gives a different document and
        // size on each interface; the size and gen calls need the same localIface.
        appendElement(xml, "URLBase", Shared.httpServer.getRoot(localIface));
        appendDevice(xml, dev, locale);
        xml.append("</root>\r\n");
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(Logger.TYPE_DEBUG, "XMLGenerator.java", 101, "XMLGenerator", "getDCPD",
                "DCPD of " + dev.getUDN() + " for locale " + locale + ":\r\n" + xml);
        }
        return utf8(xml);
    }

    /**
     * Depth-first search that returns true at the first device whose default properties hold
     * X_DLNADOC; a null embedded array ends that branch.
     */
    private static boolean hasDlnaDoc(ExportedDevice dev) {
        if (dev.getDefaultProperties().get(ExportedDevice.X_DLNADOC) != null) {
            return true;
        }
        ExportedDevice[] devs = dev.getEmbeddedDevices();
        for (int i = 0; devs != null && i < devs.length; i++) {
            if (hasDlnaDoc(devs[i])) {
                return true;
            }
        }
        return false;
    }

    private static void appendDevice(StringBuffer xml, ExportedDevice dev, String locale) {
        // Each recursion level takes its own holder, so a root with one embedded device holds two
        // at once; the finally block clears and returns it even when an append throws.
        DeviceProps dp = (DeviceProps)DEVICE_PROPS_POOL.getObject();
        try {
            dp.setProperties(dev.getDescriptions(locale));
            xml.append("<device>\r\n");
            // ExportedDevice splits the type at its last colon, and this joins it back:
            // "urn:schemas-upnp-org:device:Basic" and "1" give
            // "urn:schemas-upnp-org:device:Basic:1".
            appendElement(xml, "deviceType", dev.getDeviceType() + ':' + dev.getVersion());
            // appendElement skips null values, so a description the device lacks leaves the
            // element out instead of writing it empty.
            appendElement(xml, "friendlyName", dp.getDeviceFriendlyName());
            appendElement(xml, "manufacturer", dp.getManufacturer());
            appendElement(xml, "manufacturerURL", dp.getManufacturerUrl());
            appendElement(xml, "modelDescription", dp.getModelDescription());
            appendElement(xml, "modelName", dp.getModelName());
            appendElement(xml, "modelNumber", dp.getModelNumber());
            appendElement(xml, "modelURL", dp.getModelUrl());
            appendElement(xml, "serialNumber", dp.getSerialNumber());
            appendElement(xml, "UDN", dev.getUDN());
            appendElement(xml, "UPC", dp.getUPC());
            // This is the same test hasDlnaDoc uses, so the prefixed element only appears when the
            // root has declared the namespace; the value itself comes from the locale
            // descriptions.
            if (dev.getDefaultProperties().get(ExportedDevice.X_DLNADOC) != null) {
                //the dlna namespace is declared at the root then (hasDlnaDoc)
                appendElement(xml, "dlna:X_DLNADOC", dp.getXDLNADOC());
            }

            // getIcons keeps the first array the device returns, so the identity hash written into
            // each icon URL still names the same icon object when that URL is requested later.
            UPnPIcon[] icons = dev.getIcons(locale);
            if (icons.length > 0) {
                xml.append("<iconList>\r\n");
                for (int i = 0; i < icons.length; i++) {
                    xml.append("<icon>\r\n");
                    appendElement(xml, "mimetype", icons[i].getMimeType());
                    appendElement(xml, "width", String.valueOf(icons[i].getWidth()));
                    appendElement(xml, "height", String.valueOf(icons[i].getHeight()));
                    appendElement(xml, "depth", String.valueOf(icons[i].getDepth()));
                    appendElement(xml, "url", "/icons/" + dev.getEncodedUDN() + '/'
                        + System.identityHashCode(icons[i]));
                    xml.append("</icon>\r\n");
                }
                xml.append("</iconList>\r\n");
            }

            ExportedService[] servs = dev.getServices();
            if (servs != null && servs.length > 0) {
                xml.append("<serviceList>\r\n");
                for (int i = 0; i < servs.length; i++) {
                    // Uses the encoded UDN and service ID so each fits into one path segment; the
                    // SCPD, control and event URLs share this part.
                    String path = dev.getEncodedUDN() + '/' + servs[i].getEncodedID();
                    xml.append("<service>\r\n");
                    appendElement(xml, "serviceType", servs[i].getType() + ':' + servs[i].getVersion());
                    appendElement(xml, "serviceId", servs[i].getID());
                    appendElement(xml, "SCPDURL", "/scpd/" + path + "/SCPD.XML");
                    appendElement(xml, "controlURL", "/control/" + path);
                    appendElement(xml, "eventSubURL", "/eventSub/" + path);
                    xml.append("</service>\r\n");
                }
                xml.append("</serviceList>\r\n");
            }

            ExportedDevice[] devs = dev.getEmbeddedDevices();
            if (devs != null && devs.length > 0) {
                xml.append("<deviceList>\r\n");
                for (int i = 0; i < devs.length; i++) {
                    // Embedded devices nest inside their parent's deviceList and can have their
                    // own deviceList in turn.
                    appendDevice(xml, devs[i], locale);
                }
                xml.append("</deviceList>\r\n");
            }

            // Read from the raw properties and written only when it is a String; a value of any
            // other type is left out.
            Object presentationURL = dp.getProps().get("UPnP.presentationURL");
            if (presentationURL instanceof String) {
                appendElement(xml, "presentationURL", (String)presentationURL);
            }
            xml.append("</device>\r\n");
        } finally {
            // Clears the properties first, so the pooled holder keeps no reference to this
            // device's descriptions while it waits for reuse.
            dp.setProperties(null);
            DEVICE_PROPS_POOL.releaseObject(dp);
        }
    }

    //---------------------------- SCPD ----------------------------//

    /**
     * @param serv the service
     * @return the byte size of the service description document
     */
    public static Long getSCPDSize(ExportedService serv) {
        // Builds the full SCPD to count it, just as getDCPDSize does for the DCPD.
        return Long.valueOf(getSCPD(serv).length);
    }

    /**
     * Writes the service description document (UTF-8).
     *
     * @param serv the service
     * @param os the stream to write to
     */
    public static void genSCPD(ExportedService serv, OutputStream os) throws IOException {
        os.write(getSCPD(serv));
    }

    private static byte[] getSCPD(ExportedService serv) {
        StringBuffer xml = new StringBuffer(2048);
        xml.append(XML_PROLOG);
        xml.append("<scpd xmlns=\"").append(SERVICE_NS).append("\">\r\n");
        xml.append(SPEC_VERSION);

        UPnPAction[] actions = serv.getService().getActions();
        // The actionList is left out when the service has no actions, and an argumentList is left
        // out when an action has neither in nor out arguments.
        if (actions != null && actions.length > 0) {
            xml.append("<actionList>\r\n");
            for (int i = 0; i < actions.length; i++) {
                xml.append("<action>\r\n");
                appendElement(xml, "name", actions[i].getName());
                String[] in = actions[i].getInputArgumentNames();
                String[] out = actions[i].getOutputArgumentNames();
                if ((in != null && in.length > 0) || (out != null && out.length > 0)) {
                    xml.append("<argumentList>\r\n");
                    // All in arguments come before all out arguments, each group in the order of
                    // its name array.
                    appendArguments(xml, actions[i], in, "in");
                    appendArguments(xml, actions[i], out, "out");
                    xml.append("</argumentList>\r\n");
                }
                xml.append("</action>\r\n");
            }
            xml.append("</actionList>\r\n");
        }

        // Written even when the service has no variables, giving an empty table.
        xml.append("<serviceStateTable>\r\n");
        ServiceStateVariable[] vars = serv.getServiceStateVariables();
        for (int i = 0; i < vars.length; i++) {
            UPnPStateVariable var = vars[i].getStateVariable();
            xml.append("<stateVariable sendEvents=\"").append(var.sendsEvents() ? "yes" : "no").append("\">\r\n");
            appendElement(xml, "name", var.getName());
            appendElement(xml, "dataType", var.getUPnPDataType());
            Object def = var.getDefaultValue();
            if (def != null) {
                try {
                    // valueToString already escapes string values, so appendRaw is used here;
                    // appendElement would escape them a second time. A failed conversion drops
                    // only this defaultValue and logs a warning, and the rest of the variable is
                    // still written.
                    appendRaw(xml, "defaultValue", valueToString(vars[i], def));
                } catch (UPnPException e) {
                    Logger.trace(Logger.TYPE_WARNING, "XMLGenerator.java", 244, "XMLGenerator", "getSCPD",
                        "The default value of " + var.getName() + " in service " + serv.getID()
                        + " is not written: " + e.getMessage());
                }
            }
            String[] allowed = var.getAllowedValues();
            // An allowedValueList takes precedence over a range, and a range is written only when
            // both minimum and maximum are non-null; step is optional within it.
            if (allowed != null && allowed.length > 0) {
                xml.append("<allowedValueList>\r\n");
                for (int j = 0; j < allowed.length; j++) {
                    appendElement(xml, "allowedValue", allowed[j]);
                }
                xml.append("</allowedValueList>\r\n");
            } else if (var.getMinimum() != null && var.getMaximum() != null) {
                xml.append("<allowedValueRange>\r\n");
                appendElement(xml, "minimum", var.getMinimum().toString());
                appendElement(xml, "maximum", var.getMaximum().toString());
                if (var.getStep() != null) {
                    appendElement(xml, "step", var.getStep().toString());
                }
                xml.append("</allowedValueRange>\r\n");
            }
            xml.append("</stateVariable>\r\n");
        }
        xml.append("</serviceStateTable>\r\n");
        xml.append("</scpd>\r\n");
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(Logger.TYPE_DEBUG, "XMLGenerator.java", 270, "XMLGenerator", "getSCPD",
                "SCPD of " + serv.getID() + ":\r\n" + xml);
        }
        return utf8(xml);
    }

    private static void appendArguments(StringBuffer xml, UPnPAction action, String[] names, String direction) {
        // A null name array writes nothing, so an action with only in arguments can pass null for
        // out.
        if (names == null) {
            return;
        }
        String retval = action.getReturnArgumentName();
        for (int i = 0; i < names.length; i++) {
            xml.append("<argument>\r\n");
            appendElement(xml, "name", names[i]);
            appendElement(xml, "direction", direction);
            // Only the out argument whose name equals the action's return argument name gets the
            // retval marker.
            if ("out".equals(direction) && names[i].equals(retval)) {
                xml.append("<retval/>\r\n");
            }
            // Each argument's related variable is the name of the state variable the action maps
            // that argument to.
            appendElement(xml, "relatedStateVariable", action.getStateVariable(names[i]).getName());
            xml.append("</argument>\r\n");
        }
    }

    //---------------------------- values ----------------------------//

    /**
     * Converts a Java value of a state variable (or of an argument related to
     * it) to its UPnP string form by the UPnP data type of the variable.
     * The result is XML escaped.
     *
     * @param var the variable
     * @param value the Java value
     * @return the UPnP string form
     * @throws UPnPException if the Java type does not fit the UPnP type
     */
    public static String valueToString(ServiceStateVariable var, Object value) throws UPnPException {
        // The data type may be null, so each comparison puts the literal first or checks for null
        // before using it.
        String upnpType = var.getStateVariable().getUPnPDataType();
        // A byte array is only accepted for the two binary types; with any other type it falls
        // through to the exception.
        if (value instanceof byte[]) {
            if ("bin.base64".equalsIgnoreCase(upnpType)) {
                return Base64.encode((byte[])value);
            } else if ("bin.hex".equalsIgnoreCase(upnpType)) {
                return Hex.encode((byte[])value);
            }
        } else if (value instanceof Long && ("time".equals(upnpType) || "time.tz".equals(upnpType))) {
            return "time".equals(upnpType) ? ISO8601.timeToString(((Long)value).longValue())
                                           : ISO8601.timeTZToString(((Long)value).longValue());
        } else if (value instanceof Date
                   || (value instanceof Long && upnpType != null && upnpType.startsWith("date"))) {
            Date date = value instanceof Date ? (Date)value : new Date(((Long)value).longValue());
            // A Date whose type is none of date, dateTime and dateTime.tz matches no inner branch
            // and reaches the exception, since the later branches belong to the same else-if
            // chain.
            if ("date".equals(upnpType)) {
                return ISO8601.dateToString(date);
            } else if ("dateTime".equals(upnpType)) {
                return ISO8601.dateTimeToString(date);
            } else if ("dateTime.tz".equals(upnpType)) {
                return ISO8601.dateTimeTZToString(date);
            }
        } else if (value instanceof String || value instanceof Character) {
            // Only String and Character values are escaped; the forms of numbers and booleans
            // contain no XML special characters.
            return Shared.escape(value.toString());
        } else if (value instanceof Boolean) {
            // Booleans use the shared argument constants, so the same true and false strings are
            // used elsewhere in the package.
            return ((Boolean)value).booleanValue() ? UPnPConstants.propertyActionArgumentValTrue
                                                   : UPnPConstants.propertyActionArgumentValFalse;
        } else if (value instanceof Number) {
            return value.toString();
        }
        // Reached whenever no branch returned, including the type mismatches above; the caller
        // decides whether to drop the value or report the error.
        throw new UPnPException(UPnPException.DEVICE_INTERNAL_ERROR, "The value of " + var.getName() + " has a Java type ("
            + value.getClass().getName() + ") that does not fit its UPnP type " + upnpType);
    }

    //---------------------------- helpers ----------------------------//

    /** Appends &lt;name&gt;escaped value&lt;/name&gt;; nothing if the value is null. */
    private static void appendElement(StringBuffer xml, String name, String value) {
        // A null value writes no element at all, so optional fields need no check at the call
        // site.
        if (value != null) {
            appendRaw(xml, name, Shared.escape(value));
        }
    }

    private static void appendRaw(StringBuffer xml, String name, String value) {
        // Writes the value as given, so the caller must already have escaped it.
        xml.append('<').append(name).append('>').append(value).append("</").append(name).append(">\r\n");
    }

    private static byte[] utf8(StringBuffer xml) {
        try {
            // The byte count of this array is the size the size methods report.
            return xml.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //every JVM supports UTF-8
            throw new IllegalStateException(e.toString());
        }
    }
}
