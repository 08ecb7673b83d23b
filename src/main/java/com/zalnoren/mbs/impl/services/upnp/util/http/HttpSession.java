package com.zalnoren.mbs.impl.services.upnp.util.http;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpSession implements ObjectCreator {
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.util.http.HttpSession");
  private static int ___dbgindex_verbose = Logger.addDebugProperty("mbs.upnp.debug.util.http.HttpSession.VERBOSE");
  private static final int SESSION_MAX_TIME = 30;
  private Map sheaders;
  private Socket sock;
  private int sessionTime = 0;
  private ObjectPool op;
  String command = "";
  private InetAddress remoteAddr;
  private InetAddress localAddr;
  private boolean closed = false;
  private int contentLength = -1;
  private boolean isChunked;
  private boolean isInputStreamRequested;

  private static final boolean DISABLE_HTTP_100 = PropertiesAccess.getBoolean("mbs.upnp.http.disablehttp100");

  /**
   * the user agent string to be informed to UPnP devices
   */
  private static String userAgentString;
  private static int httpRequestMinSize;

  /**
   * Method from ObjectCreator interface
   */
  public Object getInstance() {
    return new HttpSession();
  }

  public int getSessionTime() {
    return sessionTime;
  }

  HttpSession() {
    // This is computed once and shared by all sessions. The string ends with CRLF, so it is
    // appended as a complete header line.
    if (null == userAgentString) {
      userAgentString = getUserAgentString(Shared.productVersion, Shared.upnpVersion);
      httpRequestMinSize = 92 + userAgentString.length();
    }
  }

  void httpGet(InetAddress iface, String addr, int port,
      String uri, String locale, ObjectPool op) throws IOException {

    Socket lsock = Shared.nip.createSocket(InetAddress.getByName(addr), iface, port, 0);

    int localeLength = (null != locale ? locale.length() : 0);
    StringBuffer getrq = new StringBuffer(httpRequestMinSize + uri.length() + addr.length() + localeLength);

    synchronized (getrq) {
      getrq.append("GET ").append(uri).append(" HTTP/1.1\r\n");
      getrq.append("CONNECTION: close\r\n");
      getrq.append("Accept-Language: ");
      if (localeLength > 0) {
	getrq.append(locale + ", ");
      }
      getrq.append("en;q=0.8\r\n");
      //ACCEPT: is needed to make some devices to reply.
      getrq.append("Accept: */*\r\n");
      getrq.append(userAgentString);
      //Host: IPADDRESS : xxxxx
      getrq.append("Host: ").append(addr).append(':').append(port).append("\r\n\r\n");
    }

    try {
      lsock.getOutputStream().write(getrq.toString().getBytes());
    } catch (IOException ioe) { // in case this is not managed when a socket gets faulty while writing.
      // The fixed request text is 87 characters, and up to five port digits make 92. For example,
      // a 40-character uri, a 9-character addr and no locale give a capacity of 141 plus the
      // User-Agent length. This is only an initial capacity, so longer text still fits.
      try {
	lsock.close();
      } catch (IOException ex) {
      }

      throw ioe;
    }
    try {
      Thread.sleep(100);
    } catch (Exception exc) {

    }
    // op must be set before setSocket, because a failed header read inside setSocket calls
    // close(), and only a set op lets that close return this session to the pool.
    this.op = op;
    setSocket(lsock);

    // Was the request successful?
    // The server must always reply with an HTTP version and a response code
    //"HTTP/" digit "." digit|SPACE code
    if ((command != null) && (-1 != command.indexOf("200"))) {
      return;
    }

    // In case of an error the command is the response.
    String errorMessage = "The GET request has not succeeded! Request to address: " + addr +
	", port: " + port + ", uri: " + uri + ". Server response: " + command;

    // close the socket and release the session before failing
    close();
    throw new IOException(errorMessage);
  }

  void httpMethod(Socket sock, byte[] request, byte[] body, ObjectPool op) throws IOException {

    OutputStream os = sock.getOutputStream();

    // HTTP 1.0
    if (DISABLE_HTTP_100) {
      os.write(request);
      if (body != null) {
	os.write(body);
      }

      int sot = sock.getSoTimeout();

      // With a 200 ms timeout, a server that is slow to answer lands in the catch below. There the
      // full response is read with the normal timing of setSocket.
      sock.setSoTimeout(200);
      Map headers = null;
      try {
	headers = readHeaders(sock.getInputStream(), 0);
      } catch (InterruptedIOException ie) {
	if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
	  Logger.trace(0, "HttpSession.java", 156, "HttpSession", "httpMethod", "I/O operation has been interrupted.", ie);
	}
	// reset the timeout
	sock.setSoTimeout(sot);
	setSocket(sock, op);
	return;
      }

      // The server must always reply with an HTTP version and a response code
      //"HTTP/" digit "." digit|SPACE code
      if (null != command && -1 != command.indexOf("200")) {
	sock.setSoTimeout(sot);
	closed = false;

	remoteAddr = sock.getInetAddress();
	localAddr = sock.getLocalAddress();
	this.sock = sock;

	setHeaders(headers);
	this.op = op;

      } else if (headers != null && headers.size() > 0) { //if empty headers received it is most probably a delayed HTTP 100 Continue.
	if (-1 == command.indexOf("100")) {
	  sock.close();
	  throw new IOException("The server refused the request with: " + command);
	}
	sock.setSoTimeout(sot);
	setSocket(sock, op);
      }

    } else { // HTTP 1.1 with Continue usage
      // send request
      os.write(request);

      // The body is held back until the server sends 100 Continue, or until 200 ms pass without a
      // reply.
      int sot = sock.getSoTimeout();

      // we are expecting a reply in HTTP version 1.1 with response code 100/200.
      sock.setSoTimeout(200);
      Map headers = null;

      try {
	headers = readHeaders(sock.getInputStream(), 0);
	if (headers == null || headers.size() <= 0) {
	  this.op = op;
	  sock.setSoTimeout(sot);
	  if (body != null) {
	    os.write(body);
	  }
	  setSocket(sock);
	} else {
	  // The server must always reply with an HTTP version and a response code
	  // "HTTP/" digit "." digit|SPACE code
	  if (command.indexOf("100") != -1) {
	    sock.setSoTimeout(sot);
	    if (body != null) {
	      os.write(body);
	    }
	    setSocket(sock, op);
	  } else { // 200 or an error status: the caller reads it and closes the session
	    sock.setSoTimeout(sot);
	    closed = false;

	    remoteAddr = sock.getInetAddress();
	    localAddr = sock.getLocalAddress();
	    this.sock = sock;

	    setHeaders(headers);
	    this.op = op;
	  }
	}
      } catch (InterruptedIOException iio) {
	if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
	  Logger.trace(0, "HttpSession.java", 214, "HttpSession", "httpMethod", "I/O operation has been interrupted.", iio);
	}
	// an HTTP 1.0 only server does not answer with 100 Continue, so send the body anyway
	this.op = op;
	sock.setSoTimeout(sot);
	if (body != null) {
	  os = sock.getOutputStream();
	  os.write(body);
	  try {
	    Thread.sleep(100);
	  } catch (Exception exc) {

	  }
	}
	setSocket(sock);
	return;
      }

    }
  }

  void httpMethod(Socket socket, ObjectPool op) throws IOException {
    // The request headers must be read first, because the Expect value comes from them. The key is
    // upper-cased by readHeaders and the value is compared ignoring case.
    setSocket(socket, op);
    String clientExpectation = null != sheaders ? (String)sheaders.get("EXPECT") : null;

    // HTTP 1.1 with Continue usage
    if (null != clientExpectation && "100-continue".equals(clientExpectation.toLowerCase())) {
      OutputStream socketOutStream = socket.getOutputStream();

      socketOutStream.write(UPnPConstants.BA_HTTP_11_CONTINUE_RN_RN);
      socketOutStream.flush();
    }
  }

  void setSocket(Socket sock, ObjectPool op) throws IOException {
    this.op = op;
    setSocket(sock);
  }

  public void setSocket(Socket sock) throws IOException {
    try {
      remoteAddr = sock.getInetAddress();
      localAddr = sock.getLocalAddress();

      this.sock = sock;
      // The caller's timeout is restored once the headers are read. Each header read meanwhile
      // waits at most 1 second.
      int sot = sock.getSoTimeout();
      sock.setSoTimeout(1000);
      Map headers = readHeaders(sock.getInputStream(), SESSION_MAX_TIME);
      sock.setSoTimeout(sot);
      setHeaders(headers);
      closed = false;
    } catch (IOException ioe) {
      // close() does nothing while closed is true, so the flag is cleared first to make the close
      // below release the socket and the pool entry.
      closed = false;
      close();
      throw ioe;
    }
  }

  private void setHeaders(Map newSessionHeaders) {
    if (null == newSessionHeaders) {
      sheaders = null;
      contentLength = -1;
      isChunked = false;
      return;
    }

    sheaders = newSessionHeaders;
    // A missing or unparsable Content-Length gives -1.
    contentLength = (int)(Shared.parseLong(getHeaderValue(newSessionHeaders, "CONTENT-LENGTH"), -1L));
    String transferEncoding = getHeaderValue(newSessionHeaders, "TRANSFER-ENCODING");

    // Only the first seven characters are compared, ignoring case. "chunked" and "Chunked, x"
    // count as chunked, but "gzip, chunked" does not.
    if (null != transferEncoding && transferEncoding.length() >= "chunked".length()) {
      transferEncoding = transferEncoding.substring(0, "chunked".length());
      isChunked = "chunked".equalsIgnoreCase(transferEncoding);
    } else {
      isChunked = false;
    }
  }


  private Map readHeaders(InputStream is, int maxTime) throws IOException {
    String line = null;
    Map headers = null;
    boolean isCommandLine = true;
    boolean run = true;
    int timeout = 0;

    // Only failures to read the status line are retried. Each one adds to sessionTime, and with
    // maxTime 30 the 31st failure throws InterruptedIOException. A maxTime of 0 throws on the
    // first failure.
    while (run) {
      if (line == null) {
	try {
	  line = new String(UTF8Converter.decode(readln(is)));
	} catch (Exception e) {
	  if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
	    Logger.trace(0, "HttpSession.java", 299, "HttpSession", "readHeaders", "The HTTP header line cannot be read!", e);
	  }
	  sessionTime++;
	  run = ++timeout <= maxTime;
	  if (!run) {
	    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
	      Logger.trace(0, "HttpSession.java", 303, "HttpSession", "readHeaders",
		  "Timeout unable to read headers. This exception occurred multiple times", e);
	    }
	    throw new InterruptedIOException("Operation timeout");
	  }
	  continue;
	}
      }

      if (isCommandLine) {
	command = line;
	isCommandLine = false;
      }

      while (!isBlankLine(line)) {
	if (isCommandLine) {
	  command = line;
	  isCommandLine = false;
	} else {
	  // Keys are upper-cased and trimmed. A line without a colon is stored with itself as both key
	  // and value, and a repeated header keeps only its last value.
	  int colonIndex = line.indexOf(':');
	  String header;
	  String value;
	  if (colonIndex > -1) {
	    header = line.substring(0, colonIndex).toUpperCase().trim();
	    value = "";
	    try {
	      value = line.substring(colonIndex + 1).trim();
	    } catch (RuntimeException rte) {
	    }
	  } else {
	    header = line;
	    value = line;
	  }

	  if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
	    Logger.trace(0, "HttpSession.java", 336, "HttpSession", "readHeaders", header + ": " + value);
	  }

	  if (headers == null) {
	    headers = new HashMap(9);
	  }
	  headers.put(header, value);
	}

	try {
	  line = new String(UTF8Converter.decode(readln(is)));
	} catch (Exception e) {
	  if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
	    Logger.trace(0, "HttpSession.java", 346, "HttpSession", "readHeaders", "The HTTP header line cannot be read!", e);
	  }
	  line = null;
	  break;
	}
      }

      if (isBlankLine(line)) {
	run = false;
      }
    }

    // This is null when the response had a status line but no header lines. Callers treat that the
    // same as an empty map.
    return headers;
  }

  /**
   * This holds one byte of pushback carried between readln calls. close resets it so that a pooled
   * session starts clean.
   */
  private int last = -1;

  public int getContentLength() {
    return contentLength;
  }

  private byte[] readln(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    boolean first = false;
    boolean second = false;
    int in = -1;

    if (last != -1) {
      in = last;
    } else {
      in = is.read();
    }

    // a line ends at LF, or at CR and the LF after it: no byte of the next line is read
    for (; !first && !second && in > -1; in = in == '\n' ? -1 : is.read()) {
      if (first && in != '\r' && in != '\n') {
	last = in;
	return bos.toByteArray();
      } else {
        //first line:  first = true if current char is \r or \n
	first = first ? first : in == '\r' || in == '\n';
	// second line: If first line ends with \r \n then first = true. second = true if second line starts with \r or \n
	second = first ? (in == '\r' || in == '\n') : false;
      }
      if (!(first || second)) {
	// every char before the end of line goes to the output stream
	bos.write(in);
      }
    }
    last = -1;

    return bos.toByteArray();
  }

  /**
   * @return headers map with upper-cased String keys and String values
   */
  public Map getHeaders() {
    checkState();
    return sheaders;
  }

  public String getCommandString() {
    checkState();
    return command;
  }

  public InputStream getInputStream() throws java.io.IOException {
    // The time left is counted from failed header reads. For example, sessionTime 5 gives 1000 *
    // (30 - 5) = 25000 ms.
    return getInputStream(1000 *(SESSION_MAX_TIME - sessionTime));
  }

  public InputStream getInputStream(long timeoutMillis) throws java.io.IOException {
    checkState();
    ChunkedInputStream is = new ChunkedInputStream();
    is.setStream(sock.getInputStream(), contentLength, timeoutMillis, isChunked);
    Shared.tp.executeNoDelay(is, 5, "Http InputSream Buffer from ".concat(sock.getInetAddress().getHostAddress()));
    // Once the caller has taken the body stream, close will not drain it.
    isInputStreamRequested = true;
    return is;
  }

  public OutputStream getOutputStream() throws java.io.IOException {
    checkState();
    return sock.getOutputStream();
  }

  public void setSoTimeout(int timeout) throws java.net.SocketException {
    checkState();
    sock.setSoTimeout(timeout);
  }

  public InetAddress getRemoteInetAddress() {
    checkState();
    return remoteAddr;
  }

  public InetAddress getLocalInetAddress() {
    checkState();
    return localAddr;
  }

  public void close() {
    if (!closed) {
      // drain runs before any field is cleared, because it needs the socket, contentLength and an
      // open state to read the unread body.
      drain();
      isInputStreamRequested = false;
      sessionTime = 0;
      closed = true;
      last = -1;
      if (sheaders != null) {
	sheaders.clear();
	sheaders = null;
      }
      // The socket and pool are copied before the fields are nulled, so the socket is closed first
      // and this session is handed back to the pool last, after it is fully reset.
      Socket lsock = sock;
      ObjectPool lop = op;
      sock = null;
      op = null;
      command = null;
      remoteAddr = null;
      localAddr = null;
      try {
	if (lsock != null) {
	  lsock.close();
	}
      } catch (IOException ioe) {
	Logger.trace(1, "HttpSession.java", 462, "HttpSession", "close", "I/O error while closing the socket.", ioe);
      }
      if (lop != null) {
	lop.releaseObject(this);
      }
    }
  }

  protected void finalize() throws Throwable {
    // op is cleared so that a session being collected is closed but never put back into the pool.
    op = null;
    close();
    super.finalize();
  }

  /**
   * This method should be called to check if the HttpSession is still open and to throw an IllegalState exception if
   * it is not.
   */
  private void checkState() {
    // After close, every accessor that calls this throws until the session is set up again by
    // setSocket or httpMethod.
    if (closed) {
      throw new IllegalStateException("UPnP HttpSession is closed!");
    }
  }

  private static boolean isBlankLine(String line) {
    return (null != line && ("\r\n".equals(line) || "\n\r".equals(line) || "\n".equals(line) || "\r".equals(line) || "".equals(line)));
  }

  /**
   * @param headers the parsed HTTP headers
   * @param specificHeader the name of the header to be accessed
   * @return the value of the first header whose name equals the non-null specificHeader parameter, ignoring the case considerations
   */
  private static String getHeaderValue(Map headers, String specificHeader) {
    // An exact key match is tried first. Otherwise the first key that is equal ignoring case wins,
    // and null means the header is absent.
    String headerValue = (String)headers.get(specificHeader);

    if (null != headerValue) {
      return headerValue;
    } else {
      Iterator headersKeyIter = headers.keySet().iterator();
      String currentKey = null;
      int size = headers.size();
      for (int i = 0; i < size; i++) {
	currentKey = (String)headersKeyIter.next();

	if (specificHeader.equalsIgnoreCase(currentKey)) {
	  headerValue = (String)headers.get(currentKey);
	  break; // only first value is desired
	}
      }
    }

    return headerValue;
  }

  /**
   * Get the user agent string which will be attached to every outgoing request from the Control Point
   * @return the user agent string which will be attached to every outgoing request from the Control Point
   */
  private static String getUserAgentString(String productVersion, String upnpVersion) {
    String osName = PropertiesAccess.getProperty("os.name", "Unknown OS name");
    String osVersion = PropertiesAccess.getProperty("os.version", "Unknown version");

    StringBuffer userAgentString = new StringBuffer("User-Agent");
    synchronized (userAgentString) {
      userAgentString.append(": ");
      userAgentString.append(osName);
      userAgentString.append('/');
      userAgentString.append(osVersion);
      userAgentString.append(' ');

      userAgentString.append("UPnP/1.0");
      userAgentString.append(' ');
      if (Shared.isMBS) {
	userAgentString.append("ZalnoRen mBedded Server");
      userAgentString.append('/');
      userAgentString.append(productVersion);
      } else {
	userAgentString.append("Unknown OSGi Framework/Unknown version");
      }
      userAgentString.append(" UPnPDriver/");
      userAgentString.append(upnpVersion);
      userAgentString.append("\r\n");

      return userAgentString.toString();
    }
  }

  public String toString() {
    StringBuffer result = new StringBuffer(super.toString());
    result.append("\r\n headers: \r\n");
    if (sheaders != null) {
      Iterator keysIter = sheaders.keySet().iterator();
      while (keysIter.hasNext()) {
	Object key = keysIter.next();
	result.append('\t');
	result.append(key);
	result.append("\t=\t");
	result.append(sheaders.get(key));
	result.append("\r\n");
      }
    } else {
      result.append("NONE!!!");
    }
    return result.toString();
  }
  /**
   * This buffer is shared by all sessions, and its contents are always discarded.
   */
  private static final byte[] DRAIN_BUFFER = new byte[1024];
  private void drain() {
    // Nothing is drained if the caller already took the input stream or if no body was announced.
    if (isInputStreamRequested || !(contentLength > 0 || isChunked)) {
      return;
    }

    try {
      int totalReadBytes = 0;
      InputStream buffInStream = getInputStream();
      int readBytes = 0;

      while (-1 != (readBytes = buffInStream.read(DRAIN_BUFFER))) {
	totalReadBytes += readBytes;

	// Reading stops at the first read that reaches the limit, so up to 1023 bytes beyond it may be
	// consumed.
	if (totalReadBytes >= UPnPConstants.propertyValMaxDrainBytes) {
	  return;
	} //else - continue read
      }
    } catch (IOException ioe) {
    }
  }
}
