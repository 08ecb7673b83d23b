/*
 * Serves SOAP control requests for exported services: invoke and query each read the whole request
 * body first, check it against the service, build the complete response XML in memory, and only
 * then write anything. Action input arguments arrive as strings and are converted by the UPnP type
 * of each argument's related state variable before the OSGi action is called. Every failure found
 * before writing becomes a SOAP fault through sendFault. Both paths end in send, which appends the
 * date, the content headers and the UTF-8 body to a prebuilt status block. An IOException on the
 * socket is only traced in debug mode and otherwise dropped.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Handles the SOAP control requests to the exported services: action invocations and QueryStateVariable.
 * The HttpHandler finds the service from the control URL; this class reads the SOAP request, calls the
 * <code>UPnPAction</code> of the exported OSGi service and answers the out arguments, or a SOAP fault with
 * the UPnP error code and description.
 *
 * @see HttpHandler
 */
public class ControlManager {

    /**
     * Index into Logger.dbgProps; the guarded traces below print only when this debug property is
     * enabled.
     */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.ControlManager");

    /**
     * Shared by action responses, query responses and faults, so every body is a complete SOAP
     * envelope.
     */
    private static final String ENVELOPE_BEGIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"
        + "<s:Body>\r\n";

    private static final String ENVELOPE_END = "</s:Body>\r\n</s:Envelope>\r\n";

    /**
     * The fault code is always s:Client, even when the UPnP error code inside reports a device
     * internal error.
     */
    private static final String FAULT_BEGIN = "<s:Fault>\r\n"
        + "<faultcode>s:Client</faultcode>\r\n"
        + "<faultstring>UPnPError</faultstring>\r\n"
        + "<detail>\r\n"
        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">\r\n";

    private static final String FAULT_END = "</UPnPError>\r\n</detail>\r\n</s:Fault>\r\n";

    private static final String QUERY_RESPONSE_BEGIN =
        "<u:QueryStateVariableResponse xmlns:u=\"urn:schemas-upnp-org:control-1-0\">\r\n<return>";

    private static final String QUERY_RESPONSE_END = "</return>\r\n</u:QueryStateVariableResponse>\r\n";

    /**
     * Descriptions for faults raised here; a UPnPException thrown by the action supplies its own
     * message instead.
     */
    private static final String INVALID_ACTION = "Invalid Action";
    private static final String INVALID_ARGS = "Invalid Args";
    private static final String INVALID_VAR = "Invalid Var";
    private static final String ACTION_FAILED = "Action Failed";

    /** The status line and headers of an error response, up to the DATE value.*/
    private String er500;

    public ControlManager() {
        // Built once and ending right after "DATE: ", because send writes the current date next
        // for each response.
        er500 = new StringBuffer().append("HTTP/1.1 500 Internal Server Error").append("\r\n").
            append(HttpServer.serverString).append("\r\n").
            append("CONNECTION: close").append("\r\n").
            append("DATE: ").toString();
    }

    /**
     * Invokes an action of the service with the in arguments of the SOAP request and sends the SOAP response.
     *
     * @param session
     *            the HTTP session of the control request
     * @param service
     *            the service whose action is invoked
     * @param actionName
     *            the action name from the SOAPACTION header
     */
    void invoke(HttpSession session, ExportedService service, String actionName) {
        try {
            // the request is read before any answer: a client sending the body after the headers expects that
            Hashtable request = new Hashtable(5);
            try {
                // Fills request with argument name to string value; a negative result means the
                // body did not match the expected invocation.
                if (XMLMill.parseActionInvoke(session, actionName, request) < 0) {
                    sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                    return;
                }
            } catch (Exception e) {
                // Any parser exception is reported to the client the same way as a negative
                // result: Invalid Args.
                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                    Logger.trace(0, "ControlManager.java", 90, "ControlManager", "invoke", "Invalid SOAP request.", e);
                }
                sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                return;
            }

            // The body is already consumed at this point, so a missing SOAPACTION name or an
            // unknown action still gets a clean fault.
            UPnPAction action = actionName == null ? null : service.getService().getAction(actionName);
            if (action == null) {
                sendFault(session, UPnPException.INVALID_ACTION, INVALID_ACTION);
                return;
            }

            // convert the in arguments by the UPnP types of their related state variables
            String[] names = action.getInputArgumentNames();
            int count = names == null ? 0 : names.length;
            // Rejects missing or extra arguments: an action declaring 2 inputs with 3 in the
            // request gives Invalid Args before anything is converted.
            if (request.size() != count) {
                sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                return;
            }
            Hashtable args = new Hashtable(count + 1);
            // One-element holder that Shared.determineType fills with the converted value; it is
            // reused for each argument.
            Object[] tmp = new Object[1];
            for (int i = 0; i < count; i++) {
                String value = (String)request.get(names[i]);
                UPnPStateVariable sv = action.getStateVariable(names[i]);
                // An argument absent from the request, or one without a related state variable,
                // cannot be converted.
                if (value == null || sv == null) {
                    sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                    return;
                }
                try {
                    Shared.determineType(sv.getUPnPDataType(), value, tmp);
                } catch (IllegalArgumentException iae) {
                    // An IllegalArgumentException from the conversion is treated like a null
                    // result: the string does not fit the UPnP type.
                    tmp[0] = null;
                }
                if (tmp[0] == null) {
                    sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                    return;
                }
                args.put(names[i], tmp[0]);
            }

            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "ControlManager.java", 131, "ControlManager", "invoke", new StringBuffer().
                    append("Invoking ").append(service.getID()).append('#').append(actionName).
                    append(" with ").append(args).toString(), null);
            }

            Dictionary out = null;
            try {
                // UPnPException keeps the action's own error code and message; any other exception
                // is always logged at level 2 and hidden behind a generic internal error.
                out = action.invoke(args);
            } catch (UPnPException upnpe) {
                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                    Logger.trace(0, "ControlManager.java", 141, "ControlManager", "invoke", "The action failed.", upnpe);
                }
                sendFault(session, upnpe.getUPnPErrorCode(), upnpe.getMessage());
                return;
            } catch (Exception e) {
                Logger.trace(2, "ControlManager.java", 146, "ControlManager", "invoke", new StringBuffer().
                    append("The action ").append(actionName).append(" of ").append(service.getID()).
                    append(" failed.").toString(), e);
                sendFault(session, UPnPException.DEVICE_INTERNAL_ERROR, ACTION_FAILED);
                return;
            }

            // The response is complete before the first byte is written, so a formatting failure
            // can still be answered with a fault.
            StringBuffer xml = new StringBuffer(512);
            try {
                xml.append(ENVELOPE_BEGIN);
                // The response namespace joins the service type and version with a colon, and the
                // element is the action name plus "Response".
                xml.append("<u:").append(actionName).append("Response xmlns:u=\"").append(service.getType()).
                    append(':').append(service.getVersion()).append("\">\r\n");
                names = action.getOutputArgumentNames();
                for (int i = 0; names != null && i < names.length; i++) {
                    xml.append('<').append(names[i]).append('>');
                    // A null out dictionary or a missing value still emits the element, only
                    // empty, so every declared out argument appears.
                    Object value = out == null ? null : out.get(names[i]);
                    if (value != null) {
                        // The exported variable is found again by the related state variable's
                        // name so valueToString formats the value by its type; a failure here
                        // falls to the catch below.
                        ServiceStateVariable ssv = service.getSSVByName(action.getStateVariable(names[i]).getName());
                        xml.append(XMLGenerator.valueToString(ssv, value));
                    }
                    xml.append('<').append('/').append(names[i]).append('>').append("\r\n");
                }
                xml.append("</u:").append(actionName).append("Response>\r\n");
                xml.append(ENVELOPE_END);
            } catch (Exception e) {
                Logger.trace(2, "ControlManager.java", 171, "ControlManager", "invoke", new StringBuffer().
                    append("Invalid out arguments of the action ").append(actionName).append(" of ").
                    append(service.getID()).append(": ").append(out).toString(), e);
                sendFault(session, UPnPException.DEVICE_INTERNAL_ERROR, ACTION_FAILED);
                return;
            }
            // Success uses HttpServer.httpOKBytes, which send likewise completes from the DATE
            // value on.
            send(session, HttpServer.httpOKBytes, xml.toString());
        } catch (IOException ioe) {
            // The client is gone or the write failed; nothing else can be sent on this session.
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "ControlManager.java", 180, "ControlManager", "invoke", "The response cannot be sent.", ioe);
            }
        }
    }

    /**
     * Answers a QueryStateVariable request with the current value of the variable.
     *
     * @param session
     *            the HTTP session of the control request
     * @param service
     *            the service whose state variable is queried
     */
    void query(HttpSession session, ExportedService service) {
        try {
            Hashtable request = new Hashtable(1);
            try {
                if (XMLMill.parseQuery(session, request) < 0) {
                    sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                    return;
                }
            } catch (Exception e) {
                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                    Logger.trace(0, "ControlManager.java", 203, "ControlManager", "query", "Invalid SOAP request.", e);
                }
                sendFault(session, UPnPException.INVALID_ARGS, INVALID_ARGS);
                return;
            }

            // parseQuery stores the requested name under "varName"; whitespace around it is
            // trimmed before the lookup.
            String name = (String)request.get("varName");
            ServiceStateVariable ssv = name == null ? null : service.getSSVByName(name.trim());
            if (ssv == null) {
                sendFault(session, UPnPException.INVALID_VARIABLE, INVALID_VAR);
                return;
            }

            StringBuffer xml = new StringBuffer(384);
            try {
                UPnPStateVariable sv = ssv.getStateVariable();
                // The value comes first from a local state variable's current value, then from the
                // value the exported variable holds, then from its default.
                Object value = sv instanceof UPnPLocalStateVariable ? ((UPnPLocalStateVariable)sv).getCurrentValue() : null;
                if (value == null) {
                    value = ssv.getValue();
                }
                if (value == null) {
                    value = ssv.getDefaultValue();
                }
                xml.append(ENVELOPE_BEGIN).append(QUERY_RESPONSE_BEGIN);
                // With all three null the return element is sent empty instead of failing.
                if (value != null) {
                    xml.append(XMLGenerator.valueToString(ssv, value));
                }
                xml.append(QUERY_RESPONSE_END).append(ENVELOPE_END);
            } catch (Exception e) {
                // Unlike the debug traces, this trace always runs, because a broken value
                // indicates a problem on the device side.
                Logger.trace(2, "ControlManager.java", 232, "ControlManager", "query", new StringBuffer().
                    append("The value of ").append(name).append(" of ").append(service.getID()).
                    append(" cannot be read.").toString(), e);
                sendFault(session, UPnPException.DEVICE_INTERNAL_ERROR, ACTION_FAILED);
                return;
            }
            send(session, HttpServer.httpOKBytes, xml.toString());
        } catch (IOException ioe) {
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "ControlManager.java", 241, "ControlManager", "query", "The response cannot be sent.", ioe);
            }
        }
    }

    /**
     * Sends an HTTP 500 response with a SOAP fault carrying the UPnP error.
     */
    private void sendFault(HttpSession session, int code, String description) throws IOException {
        StringBuffer xml = new StringBuffer(512);
        xml.append(ENVELOPE_BEGIN).append(FAULT_BEGIN);
        xml.append("<errorCode>").append(code).append("</errorCode>\r\n");
        // The description is escaped because an action's exception message may contain XML markup
        // characters; null becomes an empty element.
        xml.append("<errorDescription>").append(description == null ? "" : Shared.escape(description)).
            append("</errorDescription>\r\n");
        xml.append(FAULT_END).append(ENVELOPE_END);
        send(session, er500.getBytes(), xml.toString());
    }

    /**
     * Sends a response: the status line and headers up to the DATE value, then the date, the content headers
     * and the UTF-8 encoded body.
     */
    private void send(HttpSession session, byte[] statusAndHeaders, String body) throws IOException {
        // Encoded first so CONTENT-LENGTH counts bytes, not characters: a body holding one
        // two-byte UTF-8 character is one byte longer than its String length.
        byte[] bBody = UTF8Converter.encode(body);
        OutputStream os = session.getOutputStream();
        os.write(statusAndHeaders);
        // Completes the header block: the date after the "DATE: " already written, the content
        // headers, an empty EXT header, and the blank line that ends the headers.
        os.write(new StringBuffer().append(DateFormat.format(System.currentTimeMillis())).append("\r\n").
            append("CONTENT-TYPE: text/xml; charset=\"utf-8\"").append("\r\n").
            append("CONTENT-LENGTH: ").append(bBody.length).append("\r\n").
            append("EXT:").append("\r\n").
            append("\r\n").toString().getBytes());
        os.write(bBody);
        os.flush();
    }
}
