/*
 * Provides both sides of the export tests over loopback. Var, Act, Serv, Icon and Dev form an
 * in-memory OSGi UPnP device tree that a test registers as a service; the remaining members act as
 * a control point against what the driver exports from it. SsdpListener collects every multicast
 * message on a background thread and lets a test wait for a set of NOTIFYs. search sends one
 * M-SEARCH and gathers the unicast replies, http and soap send one request per connection, and
 * Callback takes GENA NOTIFYs into one queue per request path. Every socket binds to the address
 * from local(), and every received message is parsed by headers.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.w3c.dom.Document;

import com.zalnoren.mbs.impl.services.upnp.util.Shared;

/**
 * The peers of the export tests: a minimal OSGi UPnP device model for the exporting bundle, and a UPnP
 * control point on loopback (SSDP listener and M-SEARCH, HTTP client, GENA callback server).
 */
final class ExportPeer {

  /**
   * The property is read on each call, so it must be set before any peer socket is made; if it is
   * unset, getByName(null) yields the loopback address.
   */
  static InetAddress local() throws IOException {
    return InetAddress.getByName(System.getProperty("upnp.bind.address"));
  }

  // ---------------------------------------------------------------- the exporting bundle's device

  static final class Var implements UPnPLocalStateVariable {
    /**
     * value is volatile so that a value set by the test thread is seen by any other thread that
     * calls getCurrentValue.
     */
    final String name, type; final Class javaType; final boolean evented; volatile Object value;
    Var(String name, String type, Class javaType, boolean evented, Object value) {
      this.name = name; this.type = type; this.javaType = javaType; this.evented = evented; this.value = value;
    }
    public String getName() { return name; }
    public Class getJavaDataType() { return javaType; }
    public String getUPnPDataType() { return type; }
    public Object getDefaultValue() { return null; }
    public String[] getAllowedValues() { return null; }
    public Number getMinimum() { return null; }
    public Number getMaximum() { return null; }
    public Number getStep() { return null; }
    public boolean sendsEvents() { return evented; }
    public Object getCurrentValue() { return value; }
  }

  /** An action over the variables of its service (argument name = variable name); it records its last input. */
  static final class Act implements UPnPAction {
    final String name; final String[] in, out; final Serv serv;
    /**
     * A test sets result and fault before a call; lastInput is volatile because invoke is reached
     * through the exporting side, and the test reads it afterwards on its own thread.
     */
    Dictionary result; UPnPException fault; volatile Dictionary lastInput;
    Act(Serv serv, String name, String[] in, String[] out) { this.serv = serv; this.name = name; this.in = in; this.out = out; }
    public String getName() { return name; }
    public String getReturnArgumentName() { return null; }
    public String[] getInputArgumentNames() { return in; }
    public String[] getOutputArgumentNames() { return out; }
    public UPnPStateVariable getStateVariable(String arg) { return serv.getStateVariable(arg); }
    /**
     * The input is recorded before fault is checked, so a failing call still leaves its arguments
     * for the test; with no fault the preset result comes back, null unless a test set one.
     */
    public Dictionary invoke(Dictionary args) throws Exception {
      lastInput = args;
      if (fault != null) {
        throw fault;
      }
      return result;
    }
  }

  static final class Serv implements UPnPService {
    /**
     * actions is not final and starts empty because an Act needs its Serv before it can be made; a
     * test fills the array afterwards and may swap it for a single call.
     */
    final String id, type; final Var[] vars; UPnPAction[] actions = new UPnPAction[0];
    Serv(String id, String type, Var[] vars) { this.id = id; this.type = type; this.vars = vars; }
    public String getId() { return id; }
    public String getType() { return type; }
    /**
     * The version is the text after the last colon of the type, e.g.
     * urn:schemas-upnp-org:service:SwitchPower:1 gives 1; a type with no colon yields the whole
     * string.
     */
    public String getVersion() { return type.substring(type.lastIndexOf(':') + 1); }
    /**
     * Linear search by exact name; the first match wins, and null comes back when none matches.
     */
    public UPnPAction getAction(String n) {
      for (int i = 0; i < actions.length; i++) if (actions[i].getName().equals(n)) return actions[i];
      return null;
    }
    public UPnPAction[] getActions() { return actions; }
    public UPnPStateVariable[] getStateVariables() { return vars; }
    public UPnPStateVariable getStateVariable(String n) {
      for (int i = 0; i < vars.length; i++) if (vars[i].getName().equals(n)) return vars[i];
      return null;
    }
  }

  static final class Icon implements UPnPIcon {
    final byte[] data;
    Icon(byte[] data) { this.data = data; }
    public String getMimeType() { return "image/png"; }
    public int getWidth() { return 16; }
    public int getHeight() { return 16; }
    public int getSize() { return data.length; }
    public int getDepth() { return 8; }
    public InputStream getInputStream() { return new ByteArrayInputStream(data); }
  }

  static final class Dev implements UPnPDevice {
    /**
     * props is both the description dictionary and, in the tests, the registration properties, so
     * keys put into it before registering appear in both places.
     */
    final Hashtable props = new Hashtable(); final Serv[] services; final UPnPIcon[] icons;
    Dev(String udn, String type, String name, Serv[] services, UPnPIcon[] icons) {
      props.put(UDN, udn); props.put(TYPE, type); props.put(FRIENDLY_NAME, name);
      props.put(MANUFACTURER, "Zalnoren test"); props.put(MODEL_NAME, "ExportTest");
      props.put(UPNP_EXPORT, "true"); props.put(DEVICE_CATEGORY, new String[] {DEVICE_CATEGORY});
      this.services = services; this.icons = icons;
    }
    public UPnPService getService(String id) {
      for (int i = 0; i < services.length; i++) if (services[i].getId().equals(id)) return services[i];
      return null;
    }
    public UPnPService[] getServices() { return services; }
    /**
     * The same icons and descriptions come back for every locale, null included.
     */
    public UPnPIcon[] getIcons(String locale) { return icons; }
    public Dictionary getDescriptions(String locale) { return props; }
  }

  // ---------------------------------------------------------------- SSDP

  /** Listens to the SSDP multicast group of the driver on loopback and keeps every message. */
  static final class SsdpListener extends Thread {
    final MulticastSocket socket;
    /**
     * Guarded by its own monitor; run adds to it and await scans it under that lock.
     */
    final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();

    SsdpListener() throws IOException {
      // Binding to the SSDP port lets it hear the group's NOTIFYs; only the first of the shared
      // channels is joined, on the local interface.
      socket = new MulticastSocket(Shared.multicastPort);
      socket.setInterface(local());
      socket.joinGroup(Shared.upnpChannels[0]);
      // The thread is started inside the constructor, so messages are kept from the moment the
      // constructor returns; as a daemon it does not keep the JVM alive.
      setDaemon(true);
      start();
    }

    public void run() {
      // One buffer is reused for every packet; each message is decoded to a String before the next
      // receive overwrites it, and a datagram longer than 8192 bytes is cut short.
      byte[] buf = new byte[8192];
      while (!socket.isClosed()) {
        try {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          socket.receive(p);
          Map<String, String> m = headers(new String(p.getData(), 0, p.getLength(), "UTF-8"));
          synchronized (messages) {
            messages.add(m);
            // notifyAll wakes any await caller so it rescans the whole list.
            messages.notifyAll();
          }
        } catch (IOException e) {
          // Any I/O error, including the one receive throws after close(), ends the thread.
          return;
        }
      }
    }

    /** Waits until the NOTIFYs with the given NTS and a USN starting with usnPrefix carry all the NTs. */
    Map<String, Map<String, String>> await(String nts, String usnPrefix, List<String> expected, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      synchronized (messages) {
        while (true) {
          // The map is rebuilt from the whole list on each pass, so messages from before the call
          // count too, and a later message with the same NT replaces an earlier one.
          Map<String, Map<String, String>> byNt = new HashMap<String, Map<String, String>>();
          for (Map<String, String> m : messages) {
            if (m.get("").startsWith("NOTIFY") && nts.equals(m.get("NTS")) && m.get("USN").startsWith(usnPrefix)) {
              byNt.put(m.get("NT"), m);
            }
          }
          long left = end - System.currentTimeMillis();
          // Returns when every expected NT is present or the time is up, so the caller must check
          // the result; with ms 5000 and 6 of 7 NTs seen, it returns those 6 after about 5 s.
          if (byNt.keySet().containsAll(expected) || left <= 0) {
            return byNt;
          }
          // wait releases the monitor so the listener thread can add messages; a notifyAll, the
          // timeout or a spurious wakeup only leads to another scan.
          messages.wait(left);
        }
      }
    }

    void close() {
      // Closing makes the pending receive throw, which ends run.
      socket.close();
    }
  }

  /** Sends an M-SEARCH to the SSDP group and returns the unicast answers that come within a short while. */
  static List<Map<String, String>> search(String st) throws IOException {
    // An ephemeral port on the local address; the devices answer unicast to this socket.
    DatagramSocket s = new DatagramSocket(0, local());
    try {
      // MX 1 allows each device to delay its answer by up to one second.
      byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: " + Shared.upnpChannels[0].getHostAddress() + ':' + Shared.multicastPort
          + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes("UTF-8");
      s.send(new DatagramPacket(req, req.length, Shared.upnpChannels[0], Shared.multicastPort));
      List<Map<String, String>> answers = new ArrayList<Map<String, String>>();
      // The first answer may take up to 3 s, later ones only 500 ms each, so the call ends 500 ms
      // after the last reply, or after 3 s if nobody answers.
      s.setSoTimeout(3000);
      byte[] buf = new byte[8192];
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          s.receive(p);
          answers.add(headers(new String(p.getData(), 0, p.getLength(), "UTF-8")));
          s.setSoTimeout(500);
        }
      } catch (SocketTimeoutException e) {
        // The timeout is the normal end of the collection.
        return answers;
      }
    } finally {
      s.close();
    }
  }

  /** The headers of an HTTP-like message by upper case name; "" is the start line. */
  static Map<String, String> headers(String msg) {
    Map<String, String> h = new HashMap<String, String>();
    // Only CR LF splits lines, and the loop stops at the first empty line, the end of the headers;
    // lines without a colon, or starting with one, are skipped, and a repeated name keeps its last
    // value.
    String[] lines = msg.split("\r\n");
    h.put("", lines[0]);
    for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
      int c = lines[i].indexOf(':');
      if (c > 0) {
        h.put(lines[i].substring(0, c).trim().toUpperCase(), lines[i].substring(c + 1).trim());
      }
    }
    return h;
  }

  // ---------------------------------------------------------------- HTTP

  static final class Response {
    Map<String, String> headers;
    byte[] body;
    /**
     * Parses the second space-separated token of the start line, e.g. "HTTP/1.1 200 OK" gives 200.
     */
    int status() { return Integer.parseInt(headers.get("").split(" ")[1]); }
    String text() throws IOException { return new String(body, "UTF-8"); }
    Document xml() throws Exception {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }
  }

  /** One request over a new connection; the response is read up to the end of the stream (the driver closes). */
  static Response http(String method, URL url, String headers, String body) throws IOException {
    // Each request uses a new connection; the URL must carry an explicit port, since getPort is -1
    // otherwise.
    Socket s = new Socket(url.getHost(), url.getPort());
    try {
      s.setSoTimeout(5000);
      // CONTENT-LENGTH is sent only with a body; the headers argument must end each of its lines
      // with CR LF.
      byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
      OutputStream os = s.getOutputStream();
      os.write((method + ' ' + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ':' + url.getPort() + "\r\n"
          + (headers == null ? "" : headers) + (body == null ? "" : "CONTENT-LENGTH: " + b.length + "\r\n")
          + "\r\n").getBytes("UTF-8"));
      os.write(b);
      os.flush();
      // Reads until the peer closes; the 5 s timeout makes the read throw if it stays open.
      byte[] all = readAll(s.getInputStream());
      // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and end can be
      // used on the byte array.
      String text = new String(all, "ISO-8859-1");
      int end = text.indexOf("\r\n\r\n");
      Response r = new Response();
      r.headers = headers(text.substring(0, end));
      // The body is every byte after the blank line: with 100 bytes read and the blank line at 40,
      // it is the 56 bytes from offset 44.
      r.body = new byte[all.length - end - 4];
      System.arraycopy(all, end + 4, r.body, 0, r.body.length);
      return r;
    } finally {
      s.close();
    }
  }

  static Response soap(URL control, String soapAction, String body) throws IOException {
    // Wraps the body in a SOAP envelope and sends the action quoted in SOAPACTION, as UPnP control
    // requests carry it.
    return http("POST", control, "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + soapAction + "\"\r\n",
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>");
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Appends each chunk until read returns -1 at the end of the stream.
    for (int n; (n = in.read(buf)) != -1;) {
      bos.write(buf, 0, n);
    }
    return bos.toByteArray();
  }

  // ---------------------------------------------------------------- GENA

  /** A GENA event sink: answers every NOTIFY with 200 and queues it by its request path. */
  static final class Callback extends Thread {
    final ServerSocket server;
    /**
     * A ConcurrentHashMap because the accept thread and test threads both create queues in it.
     */
    final Map<String, BlockingQueue<Response>> events = new ConcurrentHashMap<String, BlockingQueue<Response>>();

    Callback() throws IOException {
      server = new ServerSocket(0, 10, local());
      setDaemon(true);
      start();
    }

    String url(String path) {
      // The queue is made before the URL is handed out, so an event that arrives before any next
      // call is kept.
      queue(path);
      return "http://" + server.getInetAddress().getHostAddress() + ':' + server.getLocalPort() + path;
    }

    BlockingQueue<Response> queue(String path) {
      // putIfAbsent keeps one queue per path even when both threads race for it; the queue created
      // on a lost race is discarded.
      events.putIfAbsent(path, new LinkedBlockingQueue<Response>());
      return events.get(path);
    }

    /** The next NOTIFY to the path, null if none comes within ms. */
    Response next(String path, long ms) throws InterruptedException {
      // poll consumes the event and gives null on timeout.
      return queue(path).poll(ms, TimeUnit.MILLISECONDS);
    }

    public void run() {
      while (!server.isClosed()) {
        try {
          // Connections are handled one at a time, each fully before the next accept.
          Socket s = server.accept();
          try {
            s.setSoTimeout(3000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads byte by byte until the blank line so no body byte is consumed with the head;
            // it also stops at the end of the stream.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
              int c = in.read();
              if (c == -1) break;
              head.write(c);
            }
            Response r = new Response();
            r.headers = headers(head.toString("ISO-8859-1"));
            // The body length comes from CONTENT-LENGTH.
            r.body = new byte[Integer.parseInt(r.headers.get("CONTENT-LENGTH"))];
            // Fills the body until it is full or the stream ends; a short delivery leaves the rest
            // zero.
            for (int off = 0, n; off < r.body.length && (n = in.read(r.body, off, r.body.length - off)) > 0; off += n) {
            }
            // The 200 goes out before the event is queued.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nCONTENT-LENGTH: 0\r\n\r\n".getBytes("ISO-8859-1"));
            // The queue key is the request path, e.g. "NOTIFY /a HTTP/1.1" gives /a.
            queue(r.headers.get("").split(" ")[1]).add(r);
          } finally {
            s.close();
          }
        } catch (IOException e) {
          // a broken delivery or the server closed
        }
      }
    }

    void close() throws IOException {
      // Closing makes accept throw, and the loop then sees the closed server and ends.
      server.close();
    }
  }
}
