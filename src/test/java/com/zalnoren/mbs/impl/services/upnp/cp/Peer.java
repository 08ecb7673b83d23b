/*
 * Plays one UPnP device on the address in the system property upnp.bind.address. A multicast
 * socket in the group Shared.upnpChannels[0] sends alive and byebye NOTIFYs and answers M-SEARCH.
 * A server socket serves the description, two SCPDs, an icon, SOAP control and GENA subscriptions.
 * Each M-SEARCH and HTTP request is parsed into a Request and queued in requests, which tests
 * drain through take to check what the driver sent. Tests change the volatile fields while the
 * server threads run, so they must set them before they trigger the request they affect, and they
 * must call close when done.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.zalnoren.mbs.impl.services.upnp.util.Shared;

/**
 * A UPnP device played on loopback for the control point tests: SSDP on the driver's multicast
 * group, and an HTTP server for its description, SCPDs, icon, SOAP control and GENA.
 * The root device has the control service S1 and an embedded device with the evented service S2.
 */
final class Peer {
  static final String ROOT_TYPE = "urn:schemas-upnp-org:device:CpTestRoot:1";
  static final String EMB_TYPE = "urn:schemas-upnp-org:device:CpTestEmbedded:1";
  static final String S1_TYPE = "urn:schemas-upnp-org:service:CpTestControl:1";
  static final String S1_ID = "urn:upnp-org:serviceId:CpTestControl";
  static final String S2_TYPE = "urn:schemas-upnp-org:service:CpTestEvents:1";
  static final String S2_ID = "urn:upnp-org:serviceId:CpTestEvents";
  static final byte[] ICON = "\u0089PNG not really, but bytes".getBytes(StandardCharsets.ISO_8859_1);
  static final String SID = "uuid:cp-test-subscription";

  /**
   * Numbers the peers so friendly names differ; the UDN also carries System.nanoTime() so it does
   * not repeat between peers.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();

  /** A request the peer got: its start line, upper-cased header names, body. */
  static final class Request {
    final String line;
    /**
     * parseHead upper-cases the keys, so lookups must use names such as "SOAPACTION" or
     * "CALLBACK".
     */
    final Map<String, String> headers = new HashMap<>();
    /**
     * Stays "" for M-SEARCH and for any request without CONTENT-LENGTH.
     */
    String body = "";

    Request(String line) {
      this.line = line;
    }
  }

  /**
   * For the third peer this is "uuid:cp-test-3-" followed by the nanosecond time; embUdn appends
   * "-embedded".
   */
  final String udn;
  final String embUdn;
  final String name;
  /** every HTTP request and M-SEARCH the peer got, in order */
  final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
  /** the root device type the description gives */
  volatile String type = ROOT_TYPE;
  /** whether the peer answers M-SEARCH */
  volatile boolean answerSearch;
  /** the body of the SOAP answers; an answer holding a Fault goes with 500 */
  volatile String soapAnswer = envelope("<u:SetResponse xmlns:u=\"" + S1_TYPE + "\">"
      + "<Echo>echo</Echo><Count>7</Count><Done>1</Done></u:SetResponse>");
  /** whether the peer answers SUBSCRIBE (else it closes the connection), and the headers of its answer */
  volatile boolean answerSubscribe = true;
  /**
   * Each header line must end with CRLF, because send inserts the string unchanged before the
   * blank line; UNSUBSCRIBE checks in the tests expect this SID.
   */
  volatile String subscribeHeaders = "SID: " + SID + "\r\nTIMEOUT: Second-1800\r\n";

  /** when set, the icon is served with no CONTENT-LENGTH: its end is the connection's close, a while after it */
  volatile byte[] closeDelimitedIcon;

  private final InetAddress local;
  private final InetAddress group;
  private final ServerSocket http;
  private final MulticastSocket ssdp;
  /**
   * Read by both server loops, so close can stop them from another thread.
   */
  private volatile boolean closed;

  Peer() throws IOException {
    int n = COUNT.incrementAndGet();
    udn = "uuid:cp-test-" + n + "-" + System.nanoTime();
    embUdn = udn + "-embedded";
    name = "CP test peer " + n;
    local = InetAddress.getByName(System.getProperty("upnp.bind.address"));
    group = Shared.upnpChannels[0];
    // Port 0 takes a free port; location() reads it back for LOCATION.
    http = new ServerSocket(0, 50, local);
    // Bound to the driver's multicast port, so the driver's M-SEARCH datagrams arrive here, and
    // the NOTIFYs go out from it.
    ssdp = new MulticastSocket(Shared.multicastPort);
    NetworkInterface ni = NetworkInterface.getByInetAddress(local);
    // Sends and joins on the interface of the bind address, so traffic stays on the interface the
    // driver uses.
    ssdp.setNetworkInterface(ni);
    ssdp.joinGroup(new InetSocketAddress(group, Shared.multicastPort), ni);
    // Both threads start only after every socket exists, because the loops use them at once.
    start("peer http", this::serveHttp);
    start("peer ssdp", this::serveSsdp);
  }

  private static void start(String name, Runnable r) {
    Thread t = new Thread(r, name);
    // Daemon threads: a loop blocked in accept or receive does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  String location() {
    return "http://" + local.getHostAddress() + ":" + http.getLocalPort() + "/desc.xml";
  }

  /**
   * Announces only the root with NT upnp:rootdevice; the driver learns the embedded device and
   * services by fetching the description at LOCATION.
   */
  void alive() throws IOException {
    sendSsdp("NOTIFY * HTTP/1.1\r\nHOST: " + group.getHostAddress() + ":" + Shared.multicastPort + "\r\n"
        + "CACHE-CONTROL: max-age=1800\r\nLOCATION: " + location() + "\r\nNT: upnp:rootdevice\r\n"
        + "NTS: ssdp:alive\r\nSERVER: Test/1 UPnP/1.0 Peer/1\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n",
        new InetSocketAddress(group, Shared.multicastPort));
  }

  /**
   * Carries the same USN as alive, with no LOCATION or max-age.
   */
  void byebye() throws IOException {
    sendSsdp("NOTIFY * HTTP/1.1\r\nHOST: " + group.getHostAddress() + ":" + Shared.multicastPort + "\r\n"
        + "NT: upnp:rootdevice\r\nNTS: ssdp:byebye\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n",
        new InetSocketAddress(group, Shared.multicastPort));
  }

  private void sendSsdp(String msg, SocketAddress to) throws IOException {
    byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
    ssdp.send(new DatagramPacket(b, b.length, to));
  }

  /** @return the next request whose start line starts with the prefix; the others are skipped */
  Request take(String prefix) throws InterruptedException {
    // A single 10-second deadline covers all polls, so skipping many requests never extends it.
    // Skipped requests are dropped from the queue: take("SUBSCRIBE /evt2 ") discards a GET /s2.xml
    // queued before it.
    long end = System.currentTimeMillis() + 10000;
    for (long left; (left = end - System.currentTimeMillis()) > 0;) {
      Request r = requests.poll(left, TimeUnit.MILLISECONDS);
      if (r != null && r.line.startsWith(prefix)) {
        return r;
      }
    }
    // Thrown as an AssertionError so the calling JUnit test fails with the prefix in the message.
    throw new AssertionError("the peer got no " + prefix);
  }

  /** Sends a GENA event to the callback URL "<http://...>"; returns the driver's status line. */
  String event(String callback, int seq, String var, String value) throws IOException {
    URL url = new URL(callback.substring(callback.indexOf('<') + 1, callback.indexOf('>')));
    byte[] body = ("<?xml version=\"1.0\"?>\r\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
        + "<e:property><" + var + ">" + value + "</" + var + "></e:property></e:propertyset>\r\n")
        .getBytes(StandardCharsets.UTF_8);
    try (Socket s = new Socket(url.getHost(), url.getPort())) {
      OutputStream os = s.getOutputStream();
      os.write(("NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort() + "\r\n"
          + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nCONTENT-LENGTH: " + body.length + "\r\n"
          + "NT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + SID + "\r\nSEQ: " + seq + "\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      os.write(body);
      os.flush();
      // Set after writing, so only the wait for the driver's answer is bounded to 10 seconds.
      s.setSoTimeout(10000);
      // Returns the status line with CRLF removed, e.g. "HTTP/1.1 200 OK".
      return readLine(s.getInputStream());
    }
  }

  void close() {
    // Set before the sockets close, so when the blocked accept or receive throws, the loops see
    // the flag and end instead of retrying.
    closed = true;
    try {
      http.close();
    } catch (IOException e) {
      // closing
    }
    ssdp.close();
  }

  static String envelope(String body) {
    return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\r\n";
  }

  /**
   * The result contains "Fault>", which makes answer send it with status 500.
   */
  static String fault(int code, String description) {
    return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
        + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>");
  }

  // ---------------------------------------------------------------- SSDP

  /** Answers M-SEARCH for root devices with a unicast 200 OK, as a device does. */
  private void serveSsdp() {
    // One buffer is reused for every datagram; a datagram longer than 2048 bytes is cut short.
    byte[] buf = new byte[2048];
    while (!closed) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        ssdp.receive(p);
        String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
        // Skips NOTIFYs, including this peer's own alive and byebye looped back by the group, and
        // search answers.
        if (!msg.startsWith("M-SEARCH")) {
          continue;
        }
        Request r = parseHead(msg);
        // Queued even when not answered, so tests can check the MX, ST and MAN the driver sent.
        requests.add(r);
        String st = r.headers.get("ST");
        // Only root-device or ssdp:all searches get an answer, sent by unicast to the sender's
        // address and port.
        if (answerSearch && ("upnp:rootdevice".equals(st) || "ssdp:all".equals(st))) {
          sendSsdp("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location() + "\r\n"
              + "SERVER: Test/1 UPnP/1.0 Peer/1\r\nST: upnp:rootdevice\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n",
              p.getSocketAddress());
        }
      } catch (IOException e) {
        // closed
      }
    }
  }

  // ---------------------------------------------------------------- HTTP

  private void serveHttp() {
    while (!closed) {
      try {
        Socket s = http.accept();
        // One thread per connection, so a slow answer such as the close-delimited icon does not
        // hold up the next accept.
        start("peer http request", () -> serve(s));
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket s) {
    try (Socket sock = s) {
      InputStream in = sock.getInputStream();
      StringBuilder head = new StringBuilder();
      // Reads header lines up to the empty line; if the stream ends first, readLine throws and the
      // request is neither queued nor answered.
      for (String l; !(l = readLine(in)).isEmpty();) {
        head.append(l).append("\r\n");
      }
      Request r = parseHead(head.toString());
      String len = r.headers.get("CONTENT-LENGTH");
      if (len != null) {
        // Without CONTENT-LENGTH no body is read; if the stream ends early, the unread tail stays
        // zero bytes.
        byte[] body = new byte[Integer.parseInt(len.trim())];
        for (int off = 0, n; off < body.length && (n = in.read(body, off, body.length - off)) > 0; off += n);
        r.body = new String(body, StandardCharsets.UTF_8);
      }
      // Queued before answering, so take finds the request even when writing the answer fails.
      requests.add(r);
      answer(r, sock.getOutputStream());
    } catch (IOException e) {
      // the driver went away
    }
  }

  private void answer(Request r, OutputStream os) throws IOException {
    String[] parts = r.line.split(" ");
    String method = parts[0];
    // Assumes the start line has a target after the method.
    String path = parts[1];
    if (method.equals("GET") && path.equals("/desc.xml")) {
      send(os, "200 OK", "", description().getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("GET") && path.equals("/s1.xml")) {
      send(os, "200 OK", "", SCPD1.getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("GET") && path.equals("/s2.xml")) {
      send(os, "200 OK", "", SCPD2.getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("GET") && path.equals("/icon.png") && closeDelimitedIcon != null) {
      // No CONTENT-LENGTH: the reader knows the end only when the socket closes, which happens 500
      // ms after the bytes, when serve's try-with-resources ends.
      os.write("HTTP/1.1 200 OK\r\nCONTENT-TYPE: image/png\r\nCONNECTION: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      os.write(closeDelimitedIcon);
      os.flush();
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // close now
      }
    } else if (method.equals("GET") && path.equals("/icon.png")) {
      send(os, "200 OK", "", ICON);
    } else if ((method.equals("POST") || method.equals("M-POST")) && path.equals("/ctl1")) {
      String answer = soapAnswer;
      // "Fault>" matches the closing </s:Fault> tag, so any answer made by fault is sent with
      // status 500.
      send(os, answer.contains("Fault>") ? "500 Internal Server Error" : "200 OK", "EXT:\r\n",
          answer.getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("SUBSCRIBE") && path.equals("/evt2")) {
      // When false, nothing is written and the socket closes, so the driver gets no status line at
      // all.
      if (answerSubscribe) {
        send(os, "200 OK", subscribeHeaders, new byte[0]);
      }
    } else if (method.equals("UNSUBSCRIBE") && path.equals("/evt2")) {
      send(os, "200 OK", "", new byte[0]);
    } else {
      // Also answers SUBSCRIBE to /evt1 and any request to /ctl2, because those paths are
      // described but not served.
      send(os, "404 Not Found", "", new byte[0]);
    }
  }

  /**
   * Every answer asks for CONNECTION: close and states its length, so each request uses its own
   * connection.
   */
  private static void send(OutputStream os, String status, String headers, byte[] body) throws IOException {
    os.write(("HTTP/1.1 " + status + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nCONTENT-LENGTH: "
        + body.length + "\r\nCONNECTION: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
    os.write(body);
    os.flush();
  }

  private static Request parseHead(String head) {
    String[] lines = head.split("\r\n");
    // A blank head would give a start line of ""; serve never passes one because it stops at the
    // first empty line.
    Request r = new Request(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      // Lines without a colon, or starting with one, are skipped; a repeated header keeps its last
      // value. "Nt: upnp:event" becomes key "NT" with value "upnp:event".
      if (colon > 0) {
        r.headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
      }
    }
    return r;
  }

  /**
   * Reads byte by byte up to LF and drops every CR, so a blank line returns "". End of stream
   * before LF throws.
   */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n';) {
      if (c < 0) {
        throw new IOException("end of stream");
      }
      if (c != '\r') {
        b.write(c);
      }
    }
    return new String(b.toByteArray(), StandardCharsets.UTF_8);
  }

  // ---------------------------------------------------------------- descriptions

  private String description() {
    // Built per request so the current type is used. The root holds S1 and the icon, and the
    // embedded device holds S2 with the event URL /evt2.
    return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
        + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
        + "<deviceType>" + type + "</deviceType><friendlyName>" + name + "</friendlyName>"
        + "<manufacturer>Test</manufacturer><modelName>Peer</modelName><UDN>" + udn + "</UDN>"
        + "<iconList><icon><mimetype>image/png</mimetype><width>16</width><height>16</height><depth>8</depth>"
        + "<url>/icon.png</url></icon></iconList>"
        + "<serviceList><service><serviceType>" + S1_TYPE + "</serviceType><serviceId>" + S1_ID + "</serviceId>"
        + "<SCPDURL>/s1.xml</SCPDURL><controlURL>/ctl1</controlURL><eventSubURL>/evt1</eventSubURL></service></serviceList>"
        + "<deviceList><device><deviceType>" + EMB_TYPE + "</deviceType><friendlyName>" + name + " embedded</friendlyName>"
        + "<manufacturer>Test</manufacturer><modelName>Peer</modelName><UDN>" + embUdn + "</UDN>"
        + "<serviceList><service><serviceType>" + S2_TYPE + "</serviceType><serviceId>" + S2_ID + "</serviceId>"
        + "<SCPDURL>/s2.xml</SCPDURL><controlURL>/ctl2</controlURL><eventSubURL>/evt2</eventSubURL></service></serviceList>"
        + "</device></deviceList></device></root>\r\n";
  }

  /**
   * Shared by both SCPDs.
   */
  private static final String SPEC = "<specVersion><major>1</major><minor>0</minor></specVersion>";

  /** Set(Text string, Number i4, On boolean) -> (Echo, Count, Done) */
  private static final String SCPD1 = "<?xml version=\"1.0\"?>\r\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" + SPEC
      + "<actionList><action><name>Set</name><argumentList>"
      + arg("Text", "in", "A_ARG_Text") + arg("Number", "in", "A_ARG_Number") + arg("On", "in", "A_ARG_On")
      + arg("Echo", "out", "A_ARG_Text") + arg("Count", "out", "A_ARG_Number") + arg("Done", "out", "A_ARG_On")
      + "</argumentList></action></actionList><serviceStateTable>"
      + var("no", "A_ARG_Text", "string") + var("no", "A_ARG_Number", "i4") + var("no", "A_ARG_On", "boolean")
      + "</serviceStateTable></scpd>\r\n";

  /** the evented variable Level (ui4) */
  private static final String SCPD2 = "<?xml version=\"1.0\"?>\r\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" + SPEC
      + "<serviceStateTable>" + var("yes", "Level", "ui4") + "</serviceStateTable></scpd>\r\n";

  /**
   * The related variable carries the data type the driver uses for the argument, e.g. Number to
   * A_ARG_Number of type i4.
   */
  private static String arg(String name, String dir, String var) {
    return "<argument><name>" + name + "</name><direction>" + dir + "</direction><relatedStateVariable>" + var
        + "</relatedStateVariable></argument>";
  }

  /**
   * events is the sendEvents value, "yes" only for Level, the one variable the driver receives in
   * NOTIFY.
   */
  private static String var(String events, String name, String type) {
    return "<stateVariable sendEvents=\"" + events + "\"><name>" + name + "</name><dataType>" + type
        + "</dataType></stateVariable>";
  }
}
