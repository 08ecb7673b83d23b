/*
 * Wraps one socket that carries an HTTP exchange: it reads the status line and headers, gives
 * access to the streams, and returns itself to an object pool when closed. httpGet and httpMethod
 * send the request bytes and then settle the socket through setSocket or directly. setSocket reads
 * the header block through readHeaders, which reads lines with readln; readln keeps a one-byte
 * lookahead in last. getInputStream later wraps the rest of the socket in a pooled
 * ChunkedInputStream, timed by what remains of the session budget. Once closed is true, each
 * public accessor throws RuntimeException, and close resets all state before the session goes back
 * to its pool.
 */
package org.welnetra.services.upnp.util.http;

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
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This class represents a Http session.
 */
public class HttpSession implements ObjectCreator {
  /**
   * Keys are header names trimmed and upper-cased, values are trimmed; null until a header line
   * has been read.
   */
  private Hashtable sheaders;
  private Socket sock;
  /**
   * Counts failed line reads in readHeaders and is reset by close; getInputStream turns what is
   * left into milliseconds, e.g. 3 failures give (30 - 3) * 1000 = 27000.
   */
  private int sessionTime = 0;
  /**
   * Pool that receives this session in close; it is cleared before release.
   */
  private ObjectPool op;
  /**
   * First line of the last header block read, such as the status line of a response.
   */
  String command = "";
  private InetAddress remoteAddr;
  private ChunkedInputStream is;
  private InetAddress localAddr;
  /**
   * Specifies whether the session is closed.
   */
  public boolean closed = false;
  /**
   * -1 means not parsed yet; getInputStream passes the field as it stands, so it stays -1 there
   * unless getContentLength ran first.
   */
  private int contentLength = -1;
  private int sessionMaxTime = 30;
  /**
   * Name of a system property; when it is set to "true", httpMethod writes request and body
   * together instead of first waiting 200 ms for an interim reply.
   */
  private static String DISABLE_HTTP_100 = "mbs.upnp.http.disablehttp100";

  /**
   * Lets the object pool create new instances through the package-private constructor.
   */
  public Object getInstance() {
    return new HttpSession();
  }

  public int getSessionTime() {
    return sessionTime;
  }

  HttpSession(){}

  /**
   * Builds an HTTP/1.0 GET with the caller's locale ahead of English, e.g. locale "de" gives
   * "Accept-Language: de, en;q=0.8", then waits 100 ms and reads the response headers through
   * setSocket.
   */
  void httpGet(InetAddress iface, String addr, int port, String uri, String locale, ObjectPool op) throws IOException {
    Socket lsock = Shared.nip.createSocket(InetAddress.getByName(addr), iface, port, 0);
    StringBuffer getrq = new StringBuffer();
    getrq.append("GET ");
    getrq.append(uri);
    getrq.append(" HTTP/1.0\r\n");
    getrq.append("CONNECTION: close\r\n");
    getrq.append("Accept-Language: ");
    getrq.append((locale!= null && !locale.equals("")) ? locale + ", "  :  "" );
    getrq.append("en;q=0.8");
    getrq.append("\r\n");
    getrq.append("Accept: */*");
    getrq.append("\r\n");
    // HttpClient.userAgent is appended with no CRLF added here.
    getrq.append(HttpClient.userAgent);
    getrq.append("Host: ");
    getrq.append(addr);
    getrq.append(":");
    getrq.append(port);
    getrq.append("\r\n");
    getrq.append("\r\n");
    // String.getBytes uses the platform default charset.
    lsock.getOutputStream().write(getrq.toString().getBytes());
    try {
      Thread.sleep(100);
    } catch (Exception e){}
    this.op = op;
    setSocket(lsock);
  }

  /**
   * Settles the reply to a request whose body may be held back, leaving the session open on the
   * final response headers or closing the socket on a refusal.
   */
  void httpMethod(Socket sock, byte [] request, byte [] body, ObjectPool op) throws IOException {
	  /*The following four situations can appear:
	   * 1 200 OK
       * 2 100 continue
       * 3 invalid request/closed
       * 4 timeout (i.e. treated as 2)
	   * */
    OutputStream os = sock.getOutputStream();
    if(!Boolean.getBoolean(DISABLE_HTTP_100)) {
        os.write(request);
        int sot = sock.getSoTimeout();
        // Short wait for an interim reply; the caller's timeout is restored on each branch that
        // goes on to use the socket.
        sock.setSoTimeout(200);
        try {
          Hashtable headers = readHeaders(sock.getInputStream(),0);
          if (headers != null && headers.size() > 0) {
            // Substring match on the status line; after a 100, setSocket reads the next header
            // block as the real response.
            if (command.indexOf("100")!=-1) { //2
              sock.setSoTimeout(sot);
              if( body != null )
                os.write(body);
              setSocket(sock, op);
              return;
            } else if (command.indexOf(UPnPConstants.HTTP200)!=-1) {//1
              sock.setSoTimeout(sot);
              closed=false;
              remoteAddr = sock.getInetAddress();
              localAddr = sock.getLocalAddress();
              this.sock = sock;
              sheaders = headers;
              this.op = op;
              return;
            } else   { //3
              // Refused: the socket is closed, and an exception is thrown only if a body was still
              // waiting to be sent.
              sock.close();
              if (body != null)
                throw new IOException("the server refused body!");
              return;
            }
          }
          // No header lines arrived in time, so the body is sent and the reply read as usual.
          this.op = op;
          sock.setSoTimeout(sot);
          if( body != null )
            os.write(body);
          setSocket(sock);//treat it as a 200 o.k.
        } catch (InterruptedIOException iio) {//timeout 4
          this.op = op;
          sock.setSoTimeout(sot);
          if( body != null ) {
              os = sock.getOutputStream();
              os.write(body);
              try {
                Thread.sleep(100);
              } catch (Exception e){}
          }
          setSocket(sock);//treat it as a 200 o.k.
        }
      } else {
        // Property set: the request and body go out together with no interim wait.
        os.write(request);
        if( body != null )
          os.write(body);
        Hashtable headers;
        int sot = sock.getSoTimeout();
        sock.setSoTimeout(200);
        try {
          headers = readHeaders(sock.getInputStream(),0);
        } catch (InterruptedIOException ie) {
          sock.setSoTimeout(sot);
          setSocket(sock, op);
          return;
        }
        if (command != null && command.indexOf("200")!=-1) {
          sock.setSoTimeout(sot);
          closed=false;
          remoteAddr = sock.getInetAddress();
          localAddr = sock.getLocalAddress();
          this.sock = sock;
          sheaders = headers;
          this.op = op;
        } else if (headers != null && headers.size() > 0) {//must be a 100
          if (command.indexOf("100")!=-1) {//2
            sock.setSoTimeout(sot);
            setSocket(sock, op);
            return;
          }
          sock.close(); //3
          throw new IOException("The server refused the request with: " + command);
        }
      }
  }

  void setSocket(Socket sock, ObjectPool op) throws IOException {
    this.op = op;
    setSocket(sock);
  }

  /**
   * Reads the header block with a 1 s read timeout and maxTime 30, so up to 31 failed reads are
   * tried before giving up.
   */
  public void setSocket(Socket sock) throws IOException {
    try {
      remoteAddr = sock.getInetAddress();
      localAddr = sock.getLocalAddress();
      this.sock = sock;
      int sot = sock.getSoTimeout();
      sock.setSoTimeout(1000);
      Hashtable headers = readHeaders(sock.getInputStream(), 30);
      sock.setSoTimeout(sot);
      sheaders = headers;
      closed=false;
    } catch (IOException e2) {
      // close only acts while closed is false, so it is forced false here to make the cleanup and
      // pool release run before the error is rethrown.
      closed=false;
      close();
      throw e2;
    }
  }

  /**
   * Reads lines until a blank one: the first line becomes command, and each later line is split at
   * its first colon. A failed read before any line counts against maxTime, so with 0 the first
   * failure throws. At end of stream readln yields an empty line, which ends the block.
   */
  private Hashtable readHeaders(InputStream is, int maxTime) throws IOException{
    String line=null;
    Hashtable headers=null;
    boolean isCommandLine = true;
    boolean run = true;
    int timeout=0;
    while (run) {
      if (line == null) {
        try {
          line = new String(UTF8Converter.decode(readln(is)));
        } catch (Exception e) {
          sessionTime++;
          run = ((++timeout) <= maxTime);
          if (!run)
            throw new InterruptedIOException("Operation timeout");
          continue;
        }
      }
      if (isCommandLine) {
        command= line;
        isCommandLine = false;
      }

      while (!"\r\n".equals(line) &&
             !"\n\r".equals(line) &&
             !"\n".equals(line) &&
             !"\r".equals(line) && !"".equals(line)) {
        String header,value;
        if (isCommandLine) {
          command= line;
          isCommandLine = false;
        } else {
          int colonIndex = line.indexOf(':');
          if (colonIndex > -1) {
            // E.g. "Content-Length: 42" is stored as key "CONTENT-LENGTH" with value "42".
            header = line.substring(0,colonIndex).toUpperCase().trim();
            value = "";
            try {
              value = line.substring(colonIndex + 1).trim();
            } catch (RuntimeException rte) {/* ignore */};
          } else {
            // A line with no colon is stored with itself as both key and value.
            header = line;
            value = line;
          }
          if (headers == null)
            headers = new Hashtable(6);
          headers.put(header, value);
        }
        try {
          line = new String(UTF8Converter.decode(readln(is)));
        } catch (Exception e) {
          // Headers read so far are kept; the outer loop then retries the read, and the next line
          // counts as a header since the command is already set.
          line = null;
          break;
        }
      }

      // Any non-null line at this point ends the outer loop.
      if (line != null && (line.equals("\r\n") ||
    		  !line.equals("\n\r") ||
    		  !line.equals("\n") ||
    		  !line.equals("\r"))) {
        run = false;
      }
    }
    return headers;
  }
  /**
   * Lookahead byte for readln, with -1 meaning none; close resets it.
   */
  private int last = -1;
  /**
   * The length of the content.
   */
  public long getContentLength() {
    // Parsed once and cached, with -1 passed to Shared.parseLong as the fallback; the int cast
    // cuts off lengths beyond the int range.
    if (contentLength < 0 && sheaders != null) {
      String l = (String)sheaders.get(UPnPConstants.HH_CONTENT_LENGTH);
      if (l != null)
        contentLength = ((int) Shared.parseLong(l, -1));
    }
    return contentLength;
  }
  /**
   * Returns the bytes before the first CR or LF. For "AB\r\n", the CR stops the loop after one
   * more byte, the LF, is read and dropped, giving "AB". After a bare LF nothing more is read.
   */
  private byte [] readln(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    boolean first = false;
    boolean second = false;
    int in;
    if (last != -1)
      in = last;
    else
      in = is.read();
    for (;!first && !second && in > -1; in = in == '\n' ? -1 : is.read()) { // no byte after a LF
      if (first && !(in == (byte)'\r' || in == (byte)'\n')) {
        last = in;
        return bos.toByteArray();
      }
      first = first ? first : (in == (byte)'\r' || in == (byte)'\n');
      second = first ?  (in == (byte)'\r' || in == (byte)'\n') : false;
      if(!first && !second) bos.write(in);
    }
    last = -1;
    return bos.toByteArray();
  }
  /**
   * Gets the headers of the response.
   * @return a <code>Hashtable</code> instance with the http headers.
   */
  public Dictionary getHeaders(){
    if (closed)
      throw new RuntimeException();
    return sheaders;
  }
  /**
   * The command string.
   */
  public String getCommandString() {
    if (closed)
      throw new RuntimeException();
    return command;
  }
  /**
   * Gets the input stream of the session.
   * @return the <code>InputStream</code>.
   */
  public InputStream getInputStream() throws IOException {
    if (closed)
      throw new RuntimeException();
    // Created once per session and run on Shared.tp; its time limit is the remaining session
    // budget in milliseconds.
    if (is == null) {
      is = (ChunkedInputStream) HttpClient.iss.getObject();
      is.setStream(HttpClient.iss, sock.getInputStream(), contentLength, (sessionMaxTime - sessionTime) * 1000, false);
      Shared.tp.execute(is, "Http InputSream Buffer");
    }
    return is;
  }
  /**
   * Gets the output stream of the session.
   * @return the <code>OutputStream</code>.
   */
  public OutputStream getOutputStream() throws IOException {
    if (closed)
      throw new RuntimeException();
    return sock.getOutputStream();
  }
  /**
   * Sets the timeout of the session.
   * @param timeout - the timeout value.
   */
  public void setSoTimeout(int timeout) throws SocketException {
    if (closed)
      throw new RuntimeException();
    sock.setSoTimeout(timeout);
  }
  /**
   * Gets the remote address.
   * @return - the remote address.
   */
  public InetAddress getRemoteInetAddress() {
    if (closed)
      throw new RuntimeException();
    return remoteAddr;
  }
  /**
   * Gets the local address.
   * @return - the local address.
   */
  public InetAddress getLocalInetAddress() {
    if (closed)
      throw new RuntimeException();
    return localAddr;
  }
  /**
   * Closes this session.
   */
  public void close() {
	// Repeated calls do nothing; a pooled session becomes usable again only when setSocket sets
	// closed back to false.
	if( !closed ) {
      sessionTime = 0;
      closed = true;
      last = -1;
      if (sheaders != null) {
        sheaders.clear();
        sheaders = null;
      }
      if (is != null) {
        is.close();
        is = null;
      }
      // Socket and pool are copied out and the fields cleared first, so the session reaches the
      // pool with no link to the old connection.
      Socket lsock=sock;
      ObjectPool lop=op;
      sock = null;
      op = null;
      try {
        if (lsock != null)
          lsock.close();
      } catch (IOException ioe) {/*ignore */}
      if (lop != null)
        lop.releaseObject(this);
	  
	}
  }

  protected void finalize() throws Throwable {
    // Clearing op first keeps a session that is being finalized from being handed back to the
    // pool.
    op=null;
    close();
    super.finalize();
  }
}
