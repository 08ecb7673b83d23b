package com.zalnoren.mbs.impl.services.upnp.cp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

import com.zalnoren.mbs.impl.services.upnp.Host;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

/**
 * The control point finds the device the test plays on loopback (Peer), registers it as
 * UPnPDevice services, invokes its actions, subscribes for its events, reads its icon, and obeys
 * the UPnPControlPoint service.
 */
public class ControlPointTest {
  private BundleContext bc;
  private Peer peer;

  @Before
  public void setUp() throws Exception {
    bc = Host.start();
    peer = new Peer();
  }

  @After
  public void tearDown() throws Exception {
    // Each Peer has its own UDN, and waiting for both devices to go keeps them out of the next
    // test's registry.
    peer.byebye();
    awaitGone(peer.udn);
    awaitGone(peer.embUdn);
    peer.close();
  }

  private ServiceReference device(String udn) throws Exception {
    // Null when no device has the UDN; otherwise the first match.
    ServiceReference[] refs = bc.getServiceReferences(UPnPDevice.class.getName(), "(" + UPnPDevice.UDN + "=" + udn + ")");
    return refs == null ? null : refs[0];
  }

  private ServiceReference await(String udn) throws Exception {
    ServiceReference ref;
    // Polls every 50 ms for up to 10 s.
    for (long end = System.currentTimeMillis() + 10000; (ref = device(udn)) == null && System.currentTimeMillis() < end;) {
      Thread.sleep(50);
    }
    assertNotNull(udn + " was not registered", ref);
    return ref;
  }

  private void awaitGone(String udn) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; device(udn) != null && System.currentTimeMillis() < end;) {
      Thread.sleep(50);
    }
    assertNull(udn + " is still registered", device(udn));
  }

  /**
   * Returns the root only once its embedded device is registered too, so tests that use S2 do not
   * race the registration.
   */
  private UPnPDevice discovered() throws Exception {
    peer.alive();
    await(peer.embUdn);
    return (UPnPDevice) bc.getService(await(peer.udn));
  }

  private UPnPControlPoint controlPoint() {
    return (UPnPControlPoint) bc.getService(bc.getServiceReference(UPnPControlPoint.class.getName()));
  }

  /** ssdp:alive -> the root and its embedded device are UPnPDevice services; ssdp:byebye removes both. */
  @Test
  public void discovery() throws Exception {
    peer.alive();
    ServiceReference root = await(peer.udn);
    ServiceReference emb = await(peer.embUdn);

    assertEquals(Peer.ROOT_TYPE, root.getProperty(UPnPDevice.TYPE));
    assertEquals(peer.name, root.getProperty(UPnPDevice.FRIENDLY_NAME));
    assertNull(root.getProperty(UPnPDevice.PARENT_UDN));
    assertArrayEquals(new String[] {peer.embUdn}, (String[]) root.getProperty(UPnPDevice.CHILDREN_UDN));
    assertArrayEquals(new String[] {Peer.S1_TYPE}, (String[]) root.getProperty(UPnPService.TYPE));
    assertArrayEquals(new String[] {Peer.S1_ID}, (String[]) root.getProperty(UPnPService.ID));
    assertNull("an imported device must not be exported again", root.getProperty("UPnP.export"));

    assertEquals(Peer.EMB_TYPE, emb.getProperty(UPnPDevice.TYPE));
    assertEquals(peer.udn, emb.getProperty(UPnPDevice.PARENT_UDN));
    assertArrayEquals(new String[] {Peer.S2_TYPE}, (String[]) emb.getProperty(UPnPService.TYPE));
    assertArrayEquals(new String[] {Peer.S2_ID}, (String[]) emb.getProperty(UPnPService.ID));

    peer.byebye();
    awaitGone(peer.udn);
    awaitGone(peer.embUdn);
  }

  /** invoke -> SOAP POST with the in arguments -> typed out arguments; a SOAP fault -> UPnPException. */
  @Test
  public void control() throws Exception {
    UPnPAction set = discovered().getService(Peer.S1_ID).getAction("Set");
    Hashtable in = new Hashtable();
    // "a<b" must arrive XML-escaped, -5 checks a negative i4, and TRUE must be sent as the UPnP
    // boolean 1.
    in.put("Text", "a<b");
    in.put("Number", Integer.valueOf(-5));
    in.put("On", Boolean.TRUE);

    Dictionary out = set.invoke(in);
    Peer.Request post = peer.take("POST /ctl1 ");
    assertEquals("\"" + Peer.S1_TYPE + "#Set\"", post.headers.get("SOAPACTION"));
    assertTrue(post.body, post.body.contains("<Text>a&lt;b</Text>"));
    assertTrue(post.body, post.body.contains("<Number>-5</Number>"));
    assertTrue(post.body, post.body.contains("<On>1</On>"));
    // The out values take the SCPD types: Count is i4 and comes as an Integer, Done is boolean and
    // comes as a Boolean.
    assertEquals("echo", out.get("Echo"));
    assertEquals(Integer.valueOf(7), out.get("Count"));
    assertEquals(Boolean.TRUE, out.get("Done"));

    // A body holding a Fault makes the peer answer 500.
    peer.soapAnswer = Peer.fault(714, "No such entry");
    try {
      set.invoke(in);
      fail("a SOAP fault must end in a UPnPException");
    } catch (UPnPException e) {
      assertEquals(714, e.getUPnPError_Code());
      assertEquals("No such entry", e.getMessage());
    }
  }

  /** A UPnPEventListener with upnp.filter -> SUBSCRIBE; NOTIFY -> notifyUPnPEvent; unregistering -> UNSUBSCRIBE. */
  @Test
  public void eventing() throws Exception {
    discovered();
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    UPnPEventListener listener = new UPnPEventListener() {
      public void notifyUPnPEvent(String udn, String serviceId, Dictionary ev) {
        events.add(new Object[] {udn, serviceId, ev});
      }
    };
    Hashtable props = new Hashtable();
    // The filter matches only the embedded device's S2, so the SUBSCRIBE goes to /evt2.
    props.put(UPnPEventListener.UPNP_FILTER,
        bc.createFilter("(&(" + UPnPDevice.UDN + "=" + peer.embUdn + ")(" + UPnPService.ID + "=" + Peer.S2_ID + "))"));
    ServiceRegistration reg = bc.registerService(UPnPEventListener.class.getName(), listener, props);
    try {
      Peer.Request sub = peer.take("SUBSCRIBE /evt2 ");
      assertEquals("upnp:event", sub.headers.get("NT"));
      // SEQ 0 is the first event of a new subscription.
      String status = peer.event(sub.headers.get("CALLBACK"), 0, "Level", "42");
      assertTrue(status, status.contains("200"));

      Object[] ev = events.poll(5, TimeUnit.SECONDS);
      assertNotNull("no event reached the listener", ev);
      assertEquals(peer.embUdn, ev[0]);
      assertEquals(Peer.S2_ID, ev[1]);
      // Level is ui4 in SCPD2 and reaches the listener as a Long.
      assertEquals(Long.valueOf(42), ((Dictionary) ev[2]).get("Level"));
    } finally {
      reg.unregister();
    }
    // Removing the only listener unsubscribes, using the SID from the peer's SUBSCRIBE answer.
    assertEquals(Peer.SID, peer.take("UNSUBSCRIBE /evt2 ").headers.get("SID"));
  }

  /** Registers a listener that ignores the events of the peer's embedded device. */
  private ServiceRegistration listenToEmbedded() throws Exception {
    Hashtable props = new Hashtable();
    props.put(UPnPEventListener.UPNP_FILTER, bc.createFilter("(" + UPnPDevice.UDN + "=" + peer.embUdn + ")"));
    return bc.registerService(UPnPEventListener.class.getName(), new UPnPEventListener() {
      public void notifyUPnPEvent(String udn, String serviceId, Dictionary ev) {
      }
    }, props);
  }

  /** A listener registered before its device appears subscribes once the device is found. */
  @Test
  public void listenerBeforeDevice() throws Exception {
    // The listener is registered before alive is sent, so no device matches it yet.
    ServiceRegistration reg = listenToEmbedded();
    try {
      peer.alive();
      peer.take("SUBSCRIBE /evt2 ");
    } finally {
      reg.unregister();
    }
    peer.take("UNSUBSCRIBE /evt2 ");
  }

  /** A NOTIFY with an unexpected SEQ is answered 200 and the driver subscribes again. */
  @Test
  public void unexpectedSeqResubscribes() throws Exception {
    discovered();
    ServiceRegistration reg = listenToEmbedded();
    try {
      // SEQ 5 arrives where 0 is expected: the driver still answers 200, then unsubscribes and
      // subscribes again, in that order.
      String status = peer.event(peer.take("SUBSCRIBE /evt2 ").headers.get("CALLBACK"), 5, "Level", "1");
      assertTrue(status, status.contains("200"));
      peer.take("UNSUBSCRIBE /evt2 ");
      peer.take("SUBSCRIBE /evt2 ");
    } finally {
      reg.unregister();
    }
    peer.take("UNSUBSCRIBE /evt2 ");
  }

  /** UPnPIcon.getInputStream() returns the bytes the device serves. */
  @Test
  public void icon() throws Exception {
    UPnPIcon[] icons = discovered().getIcons(null);
    assertEquals(1, icons.length);
    assertEquals("image/png", icons[0].getMimeType());
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    try (InputStream is = icons[0].getInputStream()) {
      // Reads byte by byte up to end of stream, so every byte served is counted.
      for (int c; (c = is.read()) != -1;) {
        read.write(c);
      }
    }
    assertArrayEquals(Peer.ICON, read.toByteArray());
  }

  /** forceSearch sends M-SEARCH with the set MX and the answer is discovered; forceRemoveDeviceFromCache removes it. */
  @Test
  public void forceSearchAndForcedRemoval() throws Exception {
    UPnPControlPoint cp = controlPoint();
    // the M-SEARCH burst of the driver's start is over: the next M-SEARCH comes from forceSearch
    while (peer.requests.poll(1500, TimeUnit.MILLISECONDS) != null);
    peer.answerSearch = true;
    // The MX header must carry 7; the timeout is then set to 30 for the later tests.
    cp.setMSearchTimeOut(7);
    cp.forceSearch();
    Peer.Request search = peer.take("M-SEARCH ");
    cp.setMSearchTimeOut(30);
    assertEquals("upnp:rootdevice", search.headers.get("ST"));
    assertEquals("\"ssdp:discover\"", search.headers.get("MAN"));
    assertEquals("7", search.headers.get("MX"));
    UPnPDevice root = (UPnPDevice) bc.getService(await(peer.udn));
    await(peer.embUdn);
    peer.answerSearch = false; // the next M-SEARCH of the burst would bring it back

    // The removal is checked at once, with no wait, so it must take effect before the call
    // returns.
    cp.forceRemoveDeviceFromCache(root);
    assertNull(device(peer.udn));
    assertNull(device(peer.embUdn));
  }

  /** An accept filter on the device type (not the UDN) lets the matching device in and keeps another out. */
  @Test
  public void acceptFilterOnType() throws Exception {
    Peer other = new Peer();
    // This type differs from ROOT_TYPE, so the accept filter does not match this peer.
    other.type = "urn:schemas-upnp-org:device:CpTestOther:1";
    UPnPControlPoint cp = controlPoint();
    Object id = cp.addAcceptDeviceFilter("(" + UPnPDevice.TYPE + "=" + Peer.ROOT_TYPE + ")");
    try {
      other.alive();
      discovered();
      // The driver fetched other's S2 SCPD, so it has read the description; the 500 ms sleep
      // leaves time for a registration that must not happen.
      other.take("GET /s2.xml ");
      Thread.sleep(500);
      assertNull("a device the accept filter does not match was registered", device(other.udn));
    } finally {
      cp.removeDeviceFilter(id);
      other.byebye();
      other.close();
    }
  }

  /** A reject filter takes a matching device out of the registry and keeps it out. */
  @Test
  public void rejectFilter() throws Exception {
    discovered();
    UPnPControlPoint cp = controlPoint();
    // Matches the friendly name of the already registered root, which must then be removed at
    // once.
    Object id = cp.addRejectDeviceFilter("(" + UPnPDevice.FRIENDLY_NAME + "=" + peer.name + ")");
    try {
      assertNull(device(peer.udn));
      // Cleared so that the take below sees only requests caused by the new alive.
      peer.requests.clear();
      peer.alive();
      peer.take("GET /s2.xml ");
      Thread.sleep(500);
      assertNull("a rejected device was registered", device(peer.udn));
    } finally {
      cp.removeDeviceFilter(id);
    }
  }

  /** An icon that ends with the connection, read with a larger buffer: the read counts every byte. */
  @Test
  public void closeDelimitedIcon() throws Exception {
    // 1024 bytes with no CONTENT-LENGTH; the 4096-byte read must return exactly 1024, although the
    // peer keeps the connection open 500 ms longer.
    peer.closeDelimitedIcon = new byte[1024];
    try (InputStream is = discovered().getIcons(null)[0].getInputStream()) {
      assertEquals(1024, is.read(new byte[4096]));
    }
  }

  /** A SUBSCRIBE the device refuses at once: the session holds the status, and closing it closes the connection. */
  @Test
  public void refusedSubscribe() throws Exception {
    // The test plays both ends: sock is the driver's side of the connection and s is the device's
    // side. Backlog 1 is enough for the single connection.
    try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("upnp.bind.address")));
        Socket sock = new Socket(device.getInetAddress(), device.getLocalPort());
        Socket s = device.accept()) {
      // The answer is written before parse is called, so parse finds it waiting.
      s.getOutputStream().write("HTTP/1.1 412 Precondition Failed\r\nCONTENT-LENGTH: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      HttpSession hs = HttpClient.parse(sock, "SUBSCRIBE /evt2 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII), null);
      try {
        assertTrue(hs.getCommandString(), hs.getCommandString().contains(" 412 "));
      } finally {
        hs.close();
      }
      assertTrue("the connection is left open", sock.isClosed());
    }
  }

  /** The cache finds a cached service by its device's UDN and its service id. */
  @Test
  public void cachedServiceById() throws Exception {
    discovered();
    UPnPDevice emb = (UPnPDevice) bc.getService(device(peer.embUdn));
    // A cached service's key is the device UDN, Cache.UDN_ID_SEPARATOR and the service id;
    // assertSame demands the very object the device returns.
    assertSame(emb.getService(Peer.S2_ID), Statics.cache.getService(peer.embUdn + Cache.UDN_ID_SEPARATOR + Peer.S2_ID));
  }

  /** A listener going away ends the wait before a retried SUBSCRIBE: the next listener subscribes at once. */
  @Test
  public void unsubscribeEndsTheRetryWait() throws Exception {
    discovered();
    // Shared is static and shared by every test in the JVM, so the old value is restored in
    // finally.
    int retries = Shared.subscribtionMaxRetries;
    Shared.subscribtionMaxRetries = 1;
    // The peer now closes SUBSCRIBE connections without an answer, so the first SUBSCRIBE fails.
    peer.answerSubscribe = false;
    try {
      ServiceRegistration reg = listenToEmbedded();
      peer.take("SUBSCRIBE /evt2 "); // failed: the retry waits 2 minutes
      reg.unregister();
      // Gives the unregistration time to reach the waiting retry before the peer answers again.
      Thread.sleep(500);
      peer.answerSubscribe = true;
      reg = listenToEmbedded();
      try {
        // take waits at most 10 s, far below the 2 minute retry wait, so this SUBSCRIBE has to
        // come from the new listener.
        peer.take("SUBSCRIBE /evt2 ");
      } finally {
        reg.unregister();
      }
      peer.take("UNSUBSCRIBE /evt2 ");
    } finally {
      Shared.subscribtionMaxRetries = retries;
    }
  }

  /** A SUBSCRIBE answer without TIMEOUT keeps the subscription, it is not renewed at once. */
  @Test
  public void answerWithoutTimeoutIsNotRenewedAtOnce() throws Exception {
    discovered();
    // The answer carries the SID only, with no TIMEOUT header.
    peer.subscribeHeaders = "SID: " + Peer.SID + "\r\n";
    ServiceRegistration reg = listenToEmbedded();
    try {
      peer.take("SUBSCRIBE /evt2 ");
      // Any SUBSCRIBE within 1.5 s quiet windows counts as an immediate renewal.
      for (Peer.Request r; (r = peer.requests.poll(1500, TimeUnit.MILLISECONDS)) != null;) {
        assertFalse("renewed at once", r.line.startsWith("SUBSCRIBE"));
      }
    } finally {
      reg.unregister();
    }
    peer.take("UNSUBSCRIBE /evt2 ");
  }
}
