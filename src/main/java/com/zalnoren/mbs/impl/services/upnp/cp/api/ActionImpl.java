/*
 * Represents one action of a remote UPnP service for a control point and invokes it with a SOAP
 * request sent over a raw HTTP socket. The constructor splits the declared arguments into input
 * and output maps keyed by name, and each wrapper records its declaration position and related
 * state variable. invoke(Dictionary) checks the caller's values, converts them to UPnP text forms
 * in declaration order and passes them to the package-level invoke. That method builds the
 * envelope, sends a POST, retries with M-POST on an I/O failure, and returns the response strings,
 * which the outer invoke converts back to Java types using each output argument's state variable
 * type. After destroy, invoke and getStateVariable throw IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.ActionProp;
import com.zalnoren.mbs.impl.services.upnp.util.ISO8601;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPStateVariable;

public class ActionImpl implements UPnPAction {
  /**
   * Index of this class's debug switch in Logger.dbgProps; every debug trace below checks it
   * together with Logger.DEBUG.
   */
  private static         int    ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.ActionImpl");
  /**
   * Used with EMPTY_ARRAY_STR when no inputs are given, so the SOAP body loop runs zero times
   * instead of failing on null.
   */
  private static final Object[] EMPTY_ARRAY_OBJ = new Object[0];
  private static final String[] EMPTY_ARRAY_STR = new String[0];

  private String              myname;
  private UPnPServiceImpl     actionService;
  /**
   * Set by the constructor to the argument flagged as the return value; it stays null if none is
   * flagged, and that argument is also stored in its direction's map.
   */
  private ArgumentWrapper     retval;

  // Map(argument name, ArgumentWrapper)
  private final Map           inputArgNameToArgWrapper   = new HashMap();
  /**
   * Output arguments by name; the response parser uses it to reject unknown names and to find each
   * value's UPnP data type.
   */
  private final Map           outputArgNameToArgWrappert = new HashMap();

  public String getName(){
    return myname;
  }
  
  public String getReturnArgumentName(){
    return null == retval ? null : retval.getName();
  }

  /**
   * Returns null rather than an empty array when the action has no inputs; see getArgumentNames.
   */
  public String[] getInputArgumentNames(){
    return getArgumentNames(inputArgNameToArgWrapper);
  }

  public String[] getOutputArgumentNames(){    
    return getArgumentNames(outputArgNameToArgWrappert);
  }
  
  /**
   * Input arguments are searched before outputs, so a name declared in both directions resolves to
   * the input's state variable.
   */
  public UPnPStateVariable getStateVariable(String argument){
    if(null == actionService){
      throw new IllegalStateException("The UPnP Device was removed from the network!");
    }
    ArgumentWrapper aw = (ArgumentWrapper)inputArgNameToArgWrapper.get(argument);
    if(null == aw){
      aw = (ArgumentWrapper)outputArgNameToArgWrappert.get(argument);
    }
    return aw != null ? aw.getRealtedSSV() : null;
  }

  public Dictionary invoke(Dictionary inputActionArguments) throws Exception{    
    // Reading the field once means a concurrent destroy cannot null it partway through this call.
    UPnPServiceImpl actionServiceLocal = actionService; //for thread safe reason
    if(null == actionServiceLocal){
      throw new IllegalStateException("The UPnP Device was removed from the network!");
    }
    java.net.URL url = new java.net.URL(actionServiceLocal.getControlUrl());
    int port = url.getPort();
    // A control URL without an explicit port uses the HTTP default, 80.
    if(port == -1){
      port = 80;
    }
    String[] names = null;
    Object[] arguments = null;
    // A null or empty dictionary skips this block, and the action is sent with no arguments.
    if(inputActionArguments != null && inputActionArguments.size()>0){
      // Dictionary keys are unique and each must name a declared input, so together with this size
      // check every declared input is supplied exactly once and every array slot below gets
      // filled.
      if(inputActionArguments.size() != inputArgNameToArgWrapper.size()){
        throw new Exception("The action " + myname + " takes the input arguments " + inputArgNameToArgWrapper.keySet() + ", given: " + inputActionArguments);
      }
      arguments = new Object[inputActionArguments.size()];
      names = new String[inputActionArguments.size()];

      Enumeration keys = inputActionArguments.keys();
      for(int i=0; i<names.length && keys.hasMoreElements(); i++){
        String tmpName = keys.nextElement().toString();
        ArgumentWrapper tmp = (ArgumentWrapper)inputArgNameToArgWrapper.get(tmpName);
        if(tmp == null ){ throw new Exception("Invalid input argument: " + tmpName);}

        // The position is the argument's declaration index among inputs, so values land in
        // declared order whatever order the dictionary enumerates them in; e.g. with inputs A then
        // B, a B seen first is written to slot 1.
        int poss = tmp.getPossition();
        names[poss] = tmpName;
        String upnpType = tmp.getRealtedSSV().getUPnPDataType();
        arguments[poss] = inputActionArguments.get(tmpName);
        if(!Shared.isCorrectJavaType(upnpType, arguments[poss])){
          throw new Exception("argumet "+tmpName+" has an invalid java type "+arguments[poss].getClass().getName());
        }
        //magic to recognize type of argument
        int type = 
           (upnpType.equals("time")        ? 3 : 0) + 
           (upnpType.equals("time.tz")     ? 4 : 0) + 
           (upnpType.equals("date")        ? 5 : 0) +         
           (upnpType.equals("dateTime")    ? 6 : 0) + 
           (upnpType.equals("dateTime.tz") ? 7 : 0);
        
        // At most one equals test in type matches, so type is 0 for non-time UPnP types and 3 to 7
        // for the time types, e.g. "dateTime.tz" gives 0+0+0+0+7 = 7. Byte arrays become base64 or
        // hex text depending on the bin type.
        if(arguments[poss] instanceof byte[]){
          if(tmp.getRealtedSSV().getUPnPDataType().equalsIgnoreCase("bin.base64") ){
            arguments[poss] = Base64.encode((byte[])arguments[poss]);
          }else{if(tmp.getRealtedSSV().getUPnPDataType().equalsIgnoreCase("bin.hex") ){
            arguments[poss] = Hex.encode((byte[])arguments[poss]);
          }}
        } else if(arguments[poss] instanceof Date){
          Date tmpDate = (Date)arguments[poss];
          switch(type){
          case 5: arguments[poss] = ISO8601.dateToString(tmpDate);break;
          case 6: arguments[poss] = ISO8601.dateTimeToString(tmpDate);break;
          case 7: arguments[poss] = ISO8601.dateTimeTZToString(tmpDate);break;
          default: throw new IllegalArgumentException("Illegal date format: " + upnpType);
          }
        }else{ if(arguments[poss] instanceof Long){
          Long tmpLong = (Long)arguments[poss];
          switch(type){
          case 0: break;
          case 3: arguments[poss] = ISO8601.timeToString(tmpLong); break;
          case 4: arguments[poss] = ISO8601.timeTZToString(tmpLong); break;
          case 5: break;
          case 6: break;
          case 7: break;
          }
        }else{ if(arguments[poss] instanceof String){
          arguments[poss] = Shared.escape((String)arguments[poss]);                    
        }else{if(arguments[poss] instanceof Boolean){
          // Booleans become the protocol's true/false constants rather than Java's "true"/"false".
          arguments[poss] = ((Boolean)arguments[poss]).booleanValue() ? UPnPConstants.propertyActionArgumentValTrue : UPnPConstants.propertyActionArgumentValFalse;
        }else{ if(arguments[poss] instanceof Character){
          arguments[poss] = Shared.escape(arguments[poss].toString());
        }else{
          // Other Numbers pass through unchanged and are written with toString when the body is
          // built.
          if(arguments[poss] instanceof Number || arguments[poss] instanceof Boolean){
          }else{ //Fatal error
            throw new IllegalArgumentException("Unsupported Type " + arguments[poss].getClass());
          }
        }}}}}
      }
    }
    if(arguments == null){
      names = EMPTY_ARRAY_STR;
      arguments = EMPTY_ARRAY_OBJ;
    }
    Hashtable result = null; 
    // With measurements on, the round trip is timed in ticks and logged under the text from
    // getMeasurementMessage.
    if (Logger.measurements) {
      long startTime = Time.getTick();
      result = invoke(actionServiceLocal, url.getHost(), url.getFile(), port, arguments, names);
      long elapsedTime = Time.getTick() - startTime;
      Logger.measure(getMeasurementMessage(actionServiceLocal), elapsedTime);
    } else {
      result = invoke(actionServiceLocal, url.getHost(), url.getFile(), port, arguments, names);
    }

    // parse return arguments
    if(result != null && result.size()>0){
      Enumeration en = result.keys();        
      // The size is read once before the loop, and each key is checked against the declared
      // outputs; one unknown name aborts the whole call.
      for(int i=0, size=result.size(); i<size && en.hasMoreElements(); i++){
        String nam = (String)en.nextElement();
        Hashtable ht = result;
        String value = (String)ht.get(nam);
        // A one-element array that Shared.determineType fills with the converted value.
        Object[] parsed = new Object[1];
        ArgumentWrapper outArg = (ArgumentWrapper)outputArgNameToArgWrappert.get(nam);
        
        if(outArg == null)
	    {
          throw new Exception("Invalid response: \r\n" +
			  		          "Returned:\r\n" + result +"\r\n"+
							      "  There is no argument named: " + nam +
								  "\r\n  known arguments:\r\b" + outputArgNameToArgWrappert);
	    }
		else
	    {
	      Shared.determineType(outArg.getRealtedSSV().getUPnPDataType(), value, parsed);
	      // A value that could not be converted is logged and removed from the result instead of
	      // failing the call.
	      if (nam == null || parsed[0] == null) 
	      {
	        Logger.trace(
	          2, 
	          "ActionImpl.java", 
	          223, 
	          "ActionImpl", 
	          "invoke", 
	          "Unknown response type: " + outArg.getRealtedSSV().getUPnPDataType() + ". The value will be skipped!", 
	          null);
	        ht.remove(nam);
	      }
	      else
	      {
	        // The string is replaced in place, so the caller receives the same Hashtable holding
	        // typed values.
	        ht.put(nam, parsed[0]);
	      }
	    }          
      } // for
      
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace(0, "ActionImpl.java", 226, "ActionImpl", "invoke", "Result was parsed to " + result, null); 
      }
      
      return result;
    }else{
      // No output values gives null, not an empty dictionary.
      return null;
    }
  } //invoke()
  
   
  /**
   * Returns the response strings parsed by XMLMill; an HTTP 500 fault becomes a UPnPException that
   * carries the device's errorCode and errorDescription.
   */
  Hashtable invoke(UPnPServiceImpl actionServiceArg, String host, String controlPath, int port, Object[] arg, String [] names) throws Exception{    
    // body
    String serviceType = actionServiceArg.getType();
    // The action element is named after the action and placed in the service type's namespace, as
    // SOAP control requires.
    String msg = 
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
      "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
      "  <s:Body>\r\n" +
      "    <u:" + myname + " xmlns:u=\"" + serviceType + "\">" + "\r\n";
    String info = "";
    // Each value is already text from the caller; info is built only for the debug trace.
    for(int i=0; i<arg.length; i++){
      Object argument = arg[i];
      String aname = names[i];
      msg += '<' + aname + '>' + argument + "</" + aname + '>' + "\r\n";
      info+= aname + '=' + argument;
      if(i+1 < arg.length){
        info+=", ";
      }
    }
    msg +=
      "    </u:" + myname + ">\r\n" +
      "  </s:Body>\r\n" +
      "</s:Envelope>\r\n";
    // The body is encoded before the headers are built, so CONTENT-LENGTH counts UTF-8 bytes, not
    // characters.
    byte[] msgBytes = UTF8Converter.encode(msg);

    // header
    HttpSession hs = null;
    Hashtable invokeResponse = null;
    // The parent device supplies the local network interface that the outgoing socket is bound to.
    UPnPDeviceImpl actionDevice = actionServiceArg.getParentDevice();
    if(null == actionDevice){
      throw new IllegalStateException("The action cannot be invoked because of missing UPnP device!");
    }

    try{            
      // CONNECTION: close gives one request per socket; the session is closed in the finally
      // block.
      String POSTheader =
        "POST " + controlPath + " HTTP/1.1\r\n" +
        "HOST: " + host + ":" + port + "\r\n" +
        "CONTENT-LENGTH: " + msgBytes.length + "\r\n" +
        "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n" +
        "CONNECTION: close\r\n" +
        "SOAPACTION: \""+serviceType + "#"+ myname + "\"\r\n\r\n";

      if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace(
          0, 
          "ActionImpl.java", 
          279, 
          "ActionImpl", 
          "invoke", 
          "Invoking action on " + actionServiceArg.getControlUrl() + "\r\n" +
          "  " + myname + "(" + info + ")\r\n", 
          null);
        Logger.trace(
          0, 
          "ActionImpl.java", 
          280, 
          "ActionImpl", 
          "invoke", 
          "Trying POST:\r\nHeader:\r\n" + POSTheader + "\r\nBody:" + msg);
      }
    			
      hs = invoker(actionDevice.getNetworkInterface(), host, port, POSTheader.getBytes(), msgBytes);
      invokeResponse = parseResponse(hs, myname);
      // The status line is checked after parsing, so a fault body's errorCode and errorDescription
      // are already in invokeResponse.
      if(checkMethod(hs, "500")) {
          String description = (String)invokeResponse.get("errorDescription");
          if (description == null) {
        	  description = "No error description in the fault response.";
          }
    	  
          // Fallback code used when errorCode is missing (parseInt of null throws
          // NumberFormatException) or is not an integer.
          int code = UPnPException.DEVICE_INTERNAL_ERROR;
          try {
        	  code = Integer.parseInt((String)invokeResponse.get("errorCode"));
          } catch (NumberFormatException nfe) {
              Logger.trace(2, "ActionImpl.java", 293, "ActionImpl", "invoke", 
            		  "The required element error code does not specify integer!", nfe);
          }
          throw new UPnPException(code, description);
      }
    } catch (UPnPException upnpe) {
        throw upnpe;
    } catch (InterruptedIOException iioe) {
        throw iioe;
    } catch (IOException e){
        if (hs != null) {
        	hs.close();
        }

        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(
            0, 
            "ActionImpl.java", 
            308, 
            "ActionImpl", 
            "invoke", 
            "Err in invoke with POST\n Trying with M-POST ...", 
            e);
        }            

        // M-POST uses the HTTP extension framework: the MAN header declares the SOAP envelope
        // namespace under prefix s, so the action header becomes s-SOAPACTION.
        String MPOSTheader =
          "M-POST " + controlPath + " HTTP/1.1\r\n" +
          "HOST: " + host + ":" + port + "\r\n" +
          "CONTENT-LENGTH: " + msgBytes.length + "\r\n" +
          "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n" +
          "CONNECTION: close\r\n" +
          "MAN: \"http://schemas.xmlsoap.org/soap/envelope/\"; ns=s\r\n" +
          "s-SOAPACTION: \"" + serviceType + "#" + myname + "\"\r\n\r\n";
        
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(
            0, 
            "ActionImpl.java", 
            327, 
            "ActionImpl", 
            "invoke", 
            "Err in invoke with POST\n Trying with M-POST\r\nHeader:\r\n" + MPOSTheader + "\r\nBody: it's same as previous");
        }
        
        // A failure of this second attempt is not caught here and reaches the caller.
        hs = invoker(actionDevice.getNetworkInterface(), host, port, MPOSTheader.getBytes(), msgBytes);
        invokeResponse = parseResponse(hs, myname);            
        if(checkMethod(hs, "500")) {
            String description = (String)invokeResponse.get("errorDescription");
            if (description == null) {
            	description = "No error description in the fault response.";
            }
            
            int code = UPnPException.DEVICE_INTERNAL_ERROR;
            try {
          	  code = Integer.parseInt((String)invokeResponse.get("errorCode"));
            } catch (Exception e1) {
                Logger.trace(2, "ActionImpl.java", 340, "ActionImpl", "invoke", 
                		"The required element error code does not specify integer!", e1);
            }
            throw new UPnPException(code, description);
        }
    } finally{
      if(hs != null){
        hs.close();
      }
    }

    if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
    {
      Logger.trace(
        0, 
        "ActionImpl.java", 
        350, 
        "ActionImpl", 
        "invoke", 
        "InvokeResponse: " + invokeResponse + "\n", 
        null);
    }
    
    return invokeResponse;
  } // invoke()

  /**
   * Resolves the host, opens a socket bound to iface through Shared.nip, then sends header and
   * body and parses the reply. The socket is closed here only on an IOException; on success the
   * returned session owns it.
   */
  private HttpSession invoker(InetAddress iface, String host, int port, byte[] header, byte[] msg)throws Exception{
    Socket socket = null;
    InetAddress target = InetAddress.getByName(host);

    try {
      socket = Shared.nip.createSocket(target, iface, port, 0);
      return HttpClient.parse(socket, header, msg);
    } catch (IOException e) {
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException ee) {
          }
        }
        throw e;
    }
  }

  //parse part
  private static Hashtable parseResponse(HttpSession hs, String myname) throws IOException, Exception{ 
    // A 405 is reported as an IOException so that invoke falls back to M-POST.
    if(checkMethod(hs, "405")){
      throw methodNotAllowed();
    }

    Hashtable resp = new Hashtable(1);

    // The body is parsed before the status check, so a 500 fault's details reach the caller.
    XMLMill.parseActionResponse(hs, myname, resp);
    if(checkMethod(hs, "200") || checkMethod(hs, "500")){
      
      return resp;
    }else{
      // Any status other than 200 or 500 is treated as a device error.
      throw new UPnPException(UPnPException.DEVICE_INTERNAL_ERROR, "Unrecognized Response Headers!");
    }
  } //parseResponse()

  /**
   * A substring test over the whole status line, e.g. "HTTP/1.1 200 OK" contains "200".
   */
  private static boolean checkMethod(HttpSession hs, String method){
    return hs.getCommandString().indexOf(method) != -1;
  }
  
  /**
   * Returns null for no arguments; the order follows HashMap key order, not declaration position.
   */
  private static String[] getArgumentNames(Map argNameToArgWrapper){
    int argumentsCount = argNameToArgWrapper.size();
    if(0 == argumentsCount){
      return null;
    }
    return (String[])argNameToArgWrapper.keySet().toArray(new String[argumentsCount]);
  }
    
  //Constructor
   public ActionImpl (ActionProp prop, UPnPServiceImpl parent){
    actionService = parent;
    myname = prop.name;
    for(int i=0; i<prop.arguments.length; i++){
      // Direction is compared case-insensitively, and anything other than "out" counts as input.
      boolean isOUT = prop.arguments[i].direction.toLowerCase().equals("out");
      boolean isRETVAL = prop.arguments[i].isRetval;
      //store argument wrapper according to out and name                                                                      
      Map argNameToArgWrapper = isOUT ? outputArgNameToArgWrappert : inputArgNameToArgWrapper;
      // Each direction is numbered separately from 0 in declaration order; e.g. in, out, in gives
      // positions 0, 0, 1.
      int position = argNameToArgWrapper.size();
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
      {
        Logger.trace(
        0, 
        "ActionImpl.java", 
        413, 
        "ActionImpl", 
        "ActionImpl", 
        "Argument: " + prop.arguments[i].argumentName + "\t\t" + position, 
        null);
      }
      ArgumentWrapper tmp = new ArgumentWrapper(
                              prop.arguments[i].argumentName, 
                              parent.getSSVByName(prop.arguments[i].relatedSSVName),
                              position);

      if(isRETVAL){
        retval = tmp;
      } 

      // A repeated name within one direction is rejected, while the same name in both directions
      // is allowed.
      if (null != argNameToArgWrapper.put(tmp.getName(), tmp)){
        throw new IllegalArgumentException("There are two action arguments with same name and direction! Argument name: " + tmp.getName());
      }
    }
  } // Constructor

  /**
   * Only the service link is cleared; name and argument getters keep working.
   */
  void destroy(){
    actionService = null;
  }
  
  //returns a string specified the action for measurements
  private StringBuffer getMeasurementMessage(UPnPServiceImpl actionService) {
    StringBuffer measurementMessage = new StringBuffer();
    measurementMessage.append("Invocation of ");
    measurementMessage.append(actionService.getUDN());
    measurementMessage.append("->");
    measurementMessage.append(actionService.getType());
    measurementMessage.append("->");
    measurementMessage.append(myname);
    return measurementMessage;
  }

  /**
   * A single static instance; each call refreshes its stack trace before returning it.
   */
  private static IOException err = new IOException();
  private static IOException methodNotAllowed(){
    err.fillInStackTrace();
    return err;
  }
  
}//class ActionImpl
