/*
 * Runs the export path end to end, as a control point on loopback sees it. Class setup starts the
 * host framework, registers a two-device tree built from ExportPeer's model, waits for its alive
 * NOTIFYs and reads the root description for the first service's control and event URLs, which the
 * tests share through static fields. Tests then search, fetch descriptions and the icon, send SOAP
 * actions and subscribe to events delivered to the Callback, while announceAndByebye registers a
 * tree of its own under another prefix. The event tests stand in for the device by calling every
 * registered UPnPEventListener whose filter matches the root's SwitchPower. Teardown unregisters
 * the tree and waits for its byebye before closing the peers.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.zalnoren.mbs.impl.services.upnp.Host;
import com.zalnoren.mbs.impl.services.upnp.export.ExportPeer.*;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;

/**
 * A bundle's UPnPDevice registered with UPnP.export (a root with an embedded device, two services, an
 * icon) is announced, found, described, controlled and evented over loopback, as a control point sees it.
 */
public class ExportTest {

  static final String SWITCH = "urn:schemas-upnp-org:service:SwitchPower:1";
  static final String SWITCH_ID = "urn:upnp-org:serviceId:SwitchPower";
  static final String DIMMING = "urn:schemas-upnp-org:service:Dimming:1";
  static final String ROOT_TYPE = "urn:schemas-upnp-org:device:BinaryLight:1";
  static final String CHILD_TYPE = "urn:schemas-upnp-org:device:DimmableLight:1";
  /**
   * Served back unchanged as the icon; descriptions compares the fetched body with this array byte
   * for byte.
   */
  static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

  /** The exporting bundle's device tree: root (SwitchPower, an icon) with an embedded device (Dimming). */
  static final class Tree {
    /**
     * Both UDNs come from the prefix, so two trees can be registered at once and await can tell
     * their NOTIFYs apart by "uuid:" + prefix + "-".
     */
    final String root, child;
    /**
     * Status is the evented variable whose changes the event tests send; Level is not evented and
     * answers queries with 1234.
     */
    final Var status = new Var("Status", "boolean", Boolean.class, true, Boolean.TRUE);
    final Var level = new Var("Level", "ui4", Long.class, false, Long.valueOf(1234));
    /**
     * The order of these variables is the order descriptions expects in the SCPD: Target, Status,
     * Level, Name, Count.
     */
    final Serv switchPower = new Serv(SWITCH_ID, SWITCH, new Var[] {
        new Var("Target", "boolean", Boolean.class, false, Boolean.FALSE), status, level,
        new Var("Name", "string", String.class, false, ""), new Var("Count", "i4", Integer.class, false, Integer.valueOf(0))});
    /**
     * Set's arguments take their types from the same-named variables: Target boolean, Level ui4
     * held as Long, Name string, Count i4 held as Integer.
     */
    final Act set = new Act(switchPower, "Set", new String[] {"Target", "Level", "Name"}, new String[] {"Name", "Count"});
    final Act fail = new Act(switchPower, "Fail", null, null);
    final ServiceRegistration rootReg, childReg;

    Tree(BundleContext bc, String prefix) {
      root = "uuid:" + prefix + "-root";
      child = "uuid:" + prefix + "-child";
      // Assigned here because each Act needs switchPower before it can be made.
      switchPower.actions = new Act[] {set, fail};
      Serv dimming = new Serv("urn:upnp-org:serviceId:Dimming", DIMMING,
          new Var[] {new Var("LoadLevel", "ui1", Integer.class, true, Integer.valueOf(50))});
      Dev c = new Dev(child, CHILD_TYPE, "Lamp", new Serv[] {dimming}, new UPnPIcon[0]);
      Dev r = new Dev(root, ROOT_TYPE, "Light", new Serv[] {switchPower}, new UPnPIcon[] {new Icon(ICON)});
      // The parent and child links go into props before registration, since the same table becomes
      // the registration properties.
      c.props.put(UPnPDevice.PARENT_UDN, root);
      r.props.put(UPnPDevice.CHILDREN_UDN, new String[] {child});
      childReg = bc.registerService(UPnPDevice.class.getName(), c, c.props);
      rootReg = bc.registerService(UPnPDevice.class.getName(), r, r.props);
    }

    /** The NT values the tree is announced with. */
    List<String> nts() {
      // Seven NTs: the root marker, the two UDNs, the two device types and the two service types.
      return Arrays.asList("upnp:rootdevice", root, child, ROOT_TYPE, CHILD_TYPE, SWITCH, DIMMING);
    }

    void unregister() {
      rootReg.unregister();
      childReg.unregister();
    }
  }

  static BundleContext bc;
  static SsdpListener ssdp;
  static Callback callback;
  static Tree tree;
  /**
   * location comes from the alive NOTIFY; control and eventSub belong to the first service in the
   * description, the root's SwitchPower.
   */
  static URL location, control, eventSub;

  @BeforeClass
  public static void export() throws Exception {
    bc = Host.start();
    // The listener and callback exist before the tree is registered, so the first alive NOTIFYs
    // are not missed.
    ssdp = new SsdpListener();
    callback = new Callback();
    tree = new Tree(bc, "ExportTest");
    // The prefix matches both USNs of this tree but not "uuid:ExportTestJ2-", where a J follows
    // ExportTest instead of a dash.
    Map<String, Map<String, String>> alive = ssdp.await("ssdp:alive", "uuid:ExportTest-", tree.nts(), 5000);
    // await can return a partial map, so the root NT is asserted before its LOCATION is used.
    assertTrue("not announced: " + alive.keySet(), alive.containsKey("upnp:rootdevice"));
    location = new URL(alive.get("upnp:rootdevice").get("LOCATION"));
    Document d = ExportPeer.http("GET", location, null, null).xml();
    control = url(d, "controlURL", 0);
    eventSub = url(d, "eventSubURL", 0);
  }

  @AfterClass
  public static void unexport() throws Exception {
    tree.unregister();
    // The result is not checked; the wait, up to 10 s, lets the byebye messages go out before the
    // peers close.
    ssdp.await("ssdp:byebye", "uuid:ExportTest-", tree.nts(), 10000);
    ssdp.close();
    callback.close();
  }

  /** Registering announces the root, uuids, device and service types; unregistering says byebye for each. */
  @Test
  public void announceAndByebye() throws Exception {
    // A separate prefix keeps its NOTIFYs apart from the shared tree's.
    Tree t = new Tree(bc, "ExportTestJ2");
    Map<String, Map<String, String>> alive = ssdp.await("ssdp:alive", "uuid:ExportTestJ2-", t.nts(), 5000);
    assertTrue("alive for " + alive.keySet(), alive.keySet().containsAll(t.nts()));
    // The USN forms: udn::upnp:rootdevice for the root marker, the bare UDN for a UDN NT, and
    // udn::type for a type NT.
    assertEquals(t.root + "::upnp:rootdevice", alive.get("upnp:rootdevice").get("USN"));
    assertEquals(t.child, alive.get(t.child).get("USN"));
    assertEquals(t.child + "::" + DIMMING, alive.get(DIMMING).get("USN"));
    // The embedded device is announced with the root's LOCATION.
    assertEquals(alive.get("upnp:rootdevice").get("LOCATION"), alive.get(CHILD_TYPE).get("LOCATION"));
    assertNotNull(alive.get(SWITCH).get("CACHE-CONTROL"));

    t.unregister();
    Map<String, Map<String, String>> byebye = ssdp.await("ssdp:byebye", "uuid:ExportTestJ2-", t.nts(), 10000);
    assertTrue("byebye for " + byebye.keySet(), byebye.keySet().containsAll(t.nts()));
    assertEquals(t.root + "::" + ROOT_TYPE, byebye.get(ROOT_TYPE).get("USN"));
  }

  /** An M-SEARCH for upnp:rootdevice and one for the embedded device's service type get unicast answers. */
  @Test
  public void search() throws Exception {
    // The reply is picked by USN, since other exported devices may answer too.
    Map<String, String> a = answer(ExportPeer.search("upnp:rootdevice"), tree.root + "::upnp:rootdevice");
    assertEquals("HTTP/1.1 200 OK", a.get(""));
    assertEquals("upnp:rootdevice", a.get("ST"));
    assertEquals(location.toString(), a.get("LOCATION"));

    List<Map<String, String>> answers = ExportPeer.search(DIMMING);
    a = answer(answers, tree.child + "::" + DIMMING);
    assertEquals(DIMMING, a.get("ST"));
    assertEquals(location.toString(), a.get("LOCATION"));
    // Every answer to the Dimming search echoes that ST.
    for (Map<String, String> each : answers) {
      assertEquals(DIMMING, each.get("ST"));
    }
  }

  /** The device description (embedded device, icons, services), each SCPD and the icon. */
  @Test
  public void descriptions() throws Exception {
    Response r = ExportPeer.http("GET", location, null, null);
    assertEquals(200, r.status());
    // CONTENT-LENGTH must equal the body read up to the close.
    assertEquals(String.valueOf(r.body.length), r.headers.get("CONTENT-LENGTH"));
    Document d = r.xml();
    assertEquals(Arrays.asList(tree.root, tree.child), texts(d, "UDN"));
    assertEquals(Arrays.asList(ROOT_TYPE, CHILD_TYPE), texts(d, "deviceType"));
    assertEquals(Arrays.asList(SWITCH, DIMMING), texts(d, "serviceType"));
    // UDN, device, deviceList: the second UDN's grandparent being deviceList shows the child is
    // embedded in the root.
    assertEquals("deviceList", d.getElementsByTagName("UDN").item(1).getParentNode().getParentNode().getNodeName());

    // Index 0 is the root's SwitchPower and 1 the child's Dimming, in description order.
    String[][] vars = {{"Target", "Status", "Level", "Name", "Count"}, {"LoadLevel"}};
    for (int i = 0; i < 2; i++) {
      r = ExportPeer.http("GET", url(d, "SCPDURL", i), null, null);
      assertEquals(200, r.status());
      assertEquals(String.valueOf(r.body.length), r.headers.get("CONTENT-LENGTH"));
      Document scpd = r.xml();
      assertEquals(Arrays.asList(vars[i]), texts(scpd, "stateVariable", "name"));
    }
    assertEquals(Arrays.asList("Set", "Fail"), texts(ExportPeer.http("GET", url(d, "SCPDURL", 0), null, null).xml(), "action", "name"));

    assertEquals(1, d.getElementsByTagName("icon").getLength());
    // The only element named url in the description is the icon's.
    r = ExportPeer.http("GET", url(d, "url", 0), null, null);
    assertEquals(200, r.status());
    assertEquals("image/png", r.headers.get("CONTENT-TYPE"));
    assertArrayEquals(ICON, r.body);
  }

  /** A SOAP action reaches UPnPAction.invoke with typed arguments; a UPnPException is a fault; a query. */
  @Test
  public void control() throws Exception {
    // The output carries a '<' to check escaping in the response and a negative i4.
    Hashtable out = new Hashtable();
    out.put("Name", "x<y");
    out.put("Count", Integer.valueOf(-7));
    tree.set.result = out;
    // Yes is expected to arrive as Boolean.TRUE, 42 as a Long after the ui4 type of Level, and the
    // escaped ampersand as a plain one.
    Response r = ExportPeer.soap(control, SWITCH + "#Set", "<u:Set xmlns:u=\"" + SWITCH + "\">"
        + "<Target>Yes</Target><Level>42</Level><Name>a &amp; b</Name></u:Set>");
    assertEquals(200, r.status());
    Dictionary in = tree.set.lastInput;
    assertEquals(Boolean.TRUE, in.get("Target"));
    assertEquals(Long.valueOf(42), in.get("Level"));
    assertEquals("a & b", in.get("Name"));
    Document d = r.xml();
    assertEquals(1, d.getElementsByTagName("u:SetResponse").getLength());
    // getTextContent unescapes, so the escaped "x<y" reads back as sent.
    assertEquals(Arrays.asList("x<y"), texts(d, "Name"));
    assertEquals(Arrays.asList("-7"), texts(d, "Count"));

    tree.fail.fault = new UPnPException(801, "Out of order");
    r = ExportPeer.soap(control, SWITCH + "#Fail", "<u:Fail xmlns:u=\"" + SWITCH + "\"></u:Fail>");
    // A UPnPException becomes a SOAP fault with status 500 and its code and description in the
    // UPnP error.
    assertEquals(500, r.status());
    d = r.xml();
    assertEquals(Arrays.asList("801"), texts(d, "errorCode"));
    assertEquals(Arrays.asList("Out of order"), texts(d, "errorDescription"));

    // Queries Level's current value, expected as the text 1234 in the return element.
    r = ExportPeer.soap(control, "urn:schemas-upnp-org:control-1-0#QueryStateVariable",
        "<u:QueryStateVariable xmlns:u=\"urn:schemas-upnp-org:control-1-0\"><u:varName>Level</u:varName></u:QueryStateVariable>");
    assertEquals(200, r.status());
    assertEquals(Arrays.asList("1234"), texts(r.xml(), "return"));
  }

  /** An unknown action answers the fault 401 (Invalid Action); a call missing an in argument 402 (Invalid Args). */
  @Test
  public void controlErrors() throws Exception {
    Response r = ExportPeer.soap(control, SWITCH + "#Nope", "<u:Nope xmlns:u=\"" + SWITCH + "\"></u:Nope>");
    assertEquals(500, r.status());
    assertEquals(Arrays.asList("401"), texts(r.xml(), "errorCode"));

    // Cleared so that null afterwards shows invoke was never reached.
    tree.set.lastInput = null;
    // Name, one of Set's in arguments, is left out.
    r = ExportPeer.soap(control, SWITCH + "#Set", "<u:Set xmlns:u=\"" + SWITCH + "\"><Target>1</Target><Level>42</Level></u:Set>");
    assertEquals(500, r.status());
    assertEquals(Arrays.asList("402"), texts(r.xml(), "errorCode"));
    assertNull("invoked without all its in arguments", tree.set.lastInput);
  }

  /** Two subscribers get a SID and an initial event, then the device's events; an unsubscribed one no more. */
  @Test
  public void eventing() throws Exception {
    String a = subscribe("/a"), b = subscribe("/b");
    // Status FALSE is expected as SEQ 1 with the text 0 at both subscribers.
    notifyListeners(Boolean.FALSE);
    event("/a", a, 1, "0");
    event("/b", b, 1, "0");

    // After a unsubscribes, only b gets SEQ 2, and /a gets nothing within 500 ms.
    assertEquals(200, ExportPeer.http("UNSUBSCRIBE", eventSub, "SID: " + a + "\r\n", null).status());
    notifyListeners(Boolean.TRUE);
    event("/b", b, 2, "1");
    assertNull(callback.next("/a", 500));

    assertEquals(200, ExportPeer.http("UNSUBSCRIBE", eventSub, "SID: " + b + "\r\n", null).status());
    // notifyListeners counts the matching listeners; the test expects none once no subscriber is
    // left.
    assertEquals("listeners left after the last UNSUBSCRIBE", 0, notifyListeners(Boolean.FALSE));
  }

  /** A subscriber whose callback fails EventManager.MAX_ERRORS events in a row is dropped, not before. */
  @Test
  public void failingSubscriberIsDropped() throws Exception {
    // The sink accepts and closes each connection without an answer, so every delivery fails.
    ServerSocket sink = new ServerSocket(0, 10, ExportPeer.local());
    try {
      sink.setSoTimeout(3000);
      Response r = ExportPeer.http("SUBSCRIBE", eventSub, "CALLBACK: <http://" + sink.getInetAddress().getHostAddress()
          + ':' + sink.getLocalPort() + "/dead>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", null);
      assertEquals(200, r.status());
      String renew = "SID: " + r.headers.get("SID") + "\r\nTIMEOUT: Second-300\r\n";
      // Each accept closes one delivery, the initial event first; with MAX_ERRORS 3, fail 1 is the
      // initial event, two notifies cause fails 2 and 3, and the listener must still exist after
      // fails 1 and 2.
      for (int i = 1; i <= EventManager.MAX_ERRORS; i++) {
        sink.accept().close(); // event i fails: the connection ends with no status line
        if (i < EventManager.MAX_ERRORS) {
          assertEquals("dropped after " + i + " failures", 1, notifyListeners(Boolean.TRUE));
        }
      }
      int status = 0;
      long end = System.currentTimeMillis() + 3000;
      // The drop may take effect after the last failure, so the renewal is retried until it stops
      // returning 200 or 3 s pass; 412 is expected for the dropped SID.
      while ((status = ExportPeer.http("SUBSCRIBE", eventSub, renew, null).status()) == 200
          && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertEquals("a renewal after the drop", 412, status);
      int left;
      // Removal of the listener may also lag, so it is polled against the same deadline.
      while ((left = notifyListeners(Boolean.TRUE)) > 0 && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertEquals("listeners left after the drop", 0, left);
    } finally {
      sink.close();
    }
  }

  /** SUBSCRIBE with a callback path; checks the answer and the initial event, returns the SID. */
  private static String subscribe(String path) throws Exception {
    // callback.url creates the path's queue before the driver can send the initial event.
    Response r = ExportPeer.http("SUBSCRIBE", eventSub,
        "CALLBACK: <" + callback.url(path) + ">\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", null);
    assertEquals(200, r.status());
    String sid = r.headers.get("SID");
    assertTrue(sid, sid.startsWith("uuid:"));
    assertTrue(r.headers.get("TIMEOUT"), r.headers.get("TIMEOUT").startsWith("Second-"));
    // The initial event has SEQ 0 and must arrive before the SID is returned.
    event(path, sid, 0, "1");
    return sid;
  }

  private static void event(String path, String sid, int seq, String status) throws Exception {
    // Waits up to 3 s, then checks the start line, SID, SEQ and the single Status element, e.g.
    // seq 2 with status 1.
    Response e = callback.next(path, 3000);
    assertNotNull("no event " + seq + " at " + path, e);
    assertEquals("NOTIFY " + path + " HTTP/1.1", e.headers.get(""));
    assertEquals(sid, e.headers.get("SID"));
    assertEquals(String.valueOf(seq), e.headers.get("SEQ"));
    assertEquals(Arrays.asList(status), texts(e.xml(), "Status"));
  }

  /** As the device does: notifies the UPnPEventListeners whose upnp.filter matches SwitchPower of the root. */
  private static int notifyListeners(Boolean status) throws Exception {
    // The variable is set first so that its current value agrees with the event sent.
    tree.status.value = status;
    // The properties every listener filter is matched against: the root's UDN and type and
    // SwitchPower's id and type.
    Hashtable match = new Hashtable();
    match.put(UPnPDevice.UDN, tree.root);
    match.put(UPnPDevice.TYPE, ROOT_TYPE);
    match.put(UPnPService.ID, SWITCH_ID);
    match.put(UPnPService.TYPE, SWITCH);
    Hashtable events = new Hashtable();
    events.put("Status", status);
    int n = 0;
    // A null filter returns every listener; refs is null when none is registered.
    ServiceReference[] refs = bc.getServiceReferences(UPnPEventListener.class.getName(), null);
    for (int i = 0; refs != null && i < refs.length; i++) {
      Filter f = (Filter) refs[i].getProperty(UPnPEventListener.UPNP_FILTER);
      // Listeners without a filter are skipped.
      if (f != null && f.match(match)) {
        ((UPnPEventListener) bc.getService(refs[i])).notifyUPnPEvent(tree.root, SWITCH_ID, events);
        // Each getService is balanced by an ungetService.
        bc.ungetService(refs[i]);
        n++;
      }
    }
    return n;
  }

  private static Map<String, String> answer(List<Map<String, String>> answers, String usn) {
    for (Map<String, String> a : answers) {
      if (usn.equals(a.get("USN"))) {
        return a;
      }
    }
    // fail throws, so the null return is never reached.
    fail("no answer with USN " + usn + " in " + answers);
    return null;
  }

  /** The i-th URL named by the elements with the tag, resolved as a control point does (URLBase or LOCATION). */
  private static URL url(Document d, String tag, int i) throws Exception {
    List<String> base = texts(d, "URLBase");
    return new URL(base.isEmpty() ? location : new URL(base.get(0)), texts(d, tag).get(i));
  }

  /** The text of the elements with the tag, in document order; with a child tag, of those children. */
  private static List<String> texts(Document d, String... tags) {
    List<String> result = new ArrayList<String>();
    // The default DocumentBuilderFactory is not namespace aware, so tags match literally with any
    // prefix, such as u:SetResponse.
    NodeList l = d.getElementsByTagName(tags[0]);
    for (int i = 0; i < l.getLength(); i++) {
      if (tags.length == 1) {
        result.add(l.item(i).getTextContent());
      } else {
        NodeList c = ((org.w3c.dom.Element) l.item(i)).getElementsByTagName(tags[1]);
        // With a child tag, only the first matching descendant of each element counts.
        result.add(c.item(0).getTextContent());
      }
    }
    return result;
  }

  /** time.tz and dateTime.tz in arguments: local time without a zone, UTC with Z, a fraction of a second. */
  @Test
  public void controlTimes() throws Exception {
    // The three time variables sit in a service of their own, and At is added to the root's
    // service only for this test.
    Serv s = new Serv(SWITCH_ID, SWITCH, new Var[] {new Var("Local", "time.tz", Long.class, false, null),
        new Var("Utc", "time.tz", Long.class, false, null), new Var("Day", "dateTime.tz", Date.class, false, null)});
    Act at = new Act(s, "At", new String[] {"Local", "Utc", "Day"}, null);
    tree.switchPower.actions = new Act[] {tree.set, tree.fail, at};
    try {
      Response r = ExportPeer.soap(control, SWITCH + "#At", "<u:At xmlns:u=\"" + SWITCH + "\"><Local>10:00:00.5</Local>"
          + "<Utc>10:00:00Z</Utc><Day>2024-01-01T10:00:00</Day></u:At>");
      assertEquals(200, r.status());
      // 10:00:00.5 is 10 × 3600000 + 500 = 36000500 ms with no zone shift.
      assertEquals(Long.valueOf(36000500), at.lastInput.get("Local"));
      // A Z time is shifted to the default zone and wrapped into one day; with an offset of
      // -18000000 (UTC-5), 36000000 gives 18000000, i.e. 05:00.
      assertEquals(Long.valueOf(Math.floorMod(36000000L + TimeZone.getDefault().getOffset(36000000L), 86400000L)),
          at.lastInput.get("Utc"));
      // A dateTime without a zone is read as local time, as GregorianCalendar uses the default
      // zone.
      assertEquals(new GregorianCalendar(2024, 0, 1, 10, 0).getTime(), at.lastInput.get("Day"));
    } finally {
      // Restored so the other tests see only Set and Fail.
      tree.switchPower.actions = new Act[] {tree.set, tree.fail};
    }
  }

  /** An HTTP server made with two server sockets serves the second one too. */
  @Test
  public void secondServerSocketServes() throws Exception {
    ServerSocket first = new ServerSocket(0, 10, ExportPeer.local()), second = new ServerSocket(0, 10, ExportPeer.local());
    // Only the second socket is queried.
    HttpServer server = new HttpServer(new ServerSocket[] {first, second});
    server.start();
    try {
      URL url = new URL("http", ExportPeer.local().getHostAddress(), second.getLocalPort(), "/");
      // With no handler registered, a GET is expected to be answered with 503.
      assertEquals("no handler for GET", 503, ExportPeer.http("GET", url, null, null).status());
    } finally {
      server.terminate();
      // waitFor after terminate returns once the server has stopped.
      server.waitFor();
    }
  }

  /** A SOAP request whose lines end with a bare LF is read as one with CR LF. */
  @Test
  public void bareLineFeeds() throws Exception {
    // Every line of the body and of the head below ends with a bare LF.
    byte[] body = ("<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
        + "<u:QueryStateVariable xmlns:u=\"urn:schemas-upnp-org:control-1-0\"><u:varName>Level</u:varName>"
        + "</u:QueryStateVariable></s:Body></s:Envelope>").getBytes("UTF-8");
    try (Socket s = new Socket(control.getHost(), control.getPort())) {
      s.setSoTimeout(5000);
      OutputStream os = s.getOutputStream();
      os.write(("POST " + control.getFile() + " HTTP/1.1\nHOST: " + control.getHost() + ':' + control.getPort()
          + "\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\nSOAPACTION: \"urn:schemas-upnp-org:control-1-0#QueryStateVariable\""
          + "\nCONTENT-LENGTH: " + body.length + "\n\n").getBytes("UTF-8"));
      os.write(body);
      // The \A delimiter makes the whole stream, read until the close, one token.
      String answer = new java.util.Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
      assertTrue(answer, answer.startsWith("HTTP/1.1 200 ") && answer.contains(">1234</return>"));
    }
  }
}
