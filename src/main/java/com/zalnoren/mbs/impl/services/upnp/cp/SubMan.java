package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.SSV;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Subscription manager. Subscribes to the service, manages the subscription,
 * renews it when needed or unsubscribes. A failed subscription is retried
 * after a delay, not immediately.
 */
public class SubMan implements Runnable, TimerListener {

    /** Index of the SubMan debug property. */
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.SubMan");

    /**
     * Prefix for the thread name in case of SubMan (re-)subscription.
     */
    private static final String SUBSCRIBING_NAME_PREFIX = "[UPnPDriver.ControlPoint] - Re/Subscribing for events from "; //$NON-NLS-1$

    /**
     * Prefix for the thread name in case of SubMan unsubscription.
     */
    private static final String UNSUBSCRIBING_NAME_PREFIX = "[UPnPDriver.ControlPoint] -  Unsubscribe. SID="; //$NON-NLS-1$

    /**
     * Returned when the event was processed.
     */
    public static final int SUBMAN_OK = 0;
    /**
     * Returned when the event sequence number is not the expected one.
     */
    public static final int SUBMAN_RESUBSCRIBE = 1;
    /**
     * Returned when the event refers to an unknown state variable.
     */
    public static final int SUBMAN_ERROR = 2;
    
    /**
     * The type of the event used for the timer event listener registration.
     */
    private static final int TIMER_EVENT_TYPE = 1;

    /**
     * The max number of events supported per service.
     */
    private static final long MAX_EVENT_NUMBER = 4294967295L;

    /**
     * Current sequence number.
     */
    private long seq = 0;
    
    /**
     * session id for this subscription
     */
    private String sid = null;
    
    /**
     * expiration time of this session in millis
     */
    private volatile long timeout = 0;
    
    /**
     * that's where we'll get the events from
     */
    private UPnPServiceImpl source = null;
    
    /**
     * service host (for connect)
     */
    private String host = null;
    
    /**
     * service port (for connect)
     */
    private int port = -1;
    
    /**
     * path of the event subscription URL
     */
    private String path = null;
    
    /**
     * true if we need to subscribe; false if we need to unsubscribe
     */
    private boolean doSubs = true;
    
    /**
     * True from the moment a subscribe or unsubscribe task is queued until run() finishes.
     * waitFor() waits for it to drop.
     */
    private boolean running = true;
    
    /**
     * Set to stop the retry loop in doSubscribe, and also set by a successful (re)subscription to
     * end that loop.
     */
    private boolean terminated = false;
    
    /**
     *  sign for subscribe routine
     */
    private boolean inSubscribe = false;
    
    /**
     *  sign for unsubscribe routine
     */
    private boolean inUnsubscribe = false;
    
    /**
     *  sign if is subscribed or not
     */
    private boolean subscribed = false;
    
    /**
     *  sign for resubscribe routine
     */
    private boolean reSubscribe = false;
    
    /**
     *  sign if network access is enabled for this subscription manager
     */
    private boolean enableNet = true;
    
    /**
     * when set to true after unsubscription the object will destroy itself to prevent memory leaks
     */
    private boolean autoDestruct = false;
    
    /**
     * the count of ongoing subscribtions and resubscribtions
     */
    static volatile int subsInProgress = 0;

    /**
     * The UPnP execution context.
     */
    private final UPnPExecutionContext upnpExecContext;
    
    public String toString() {
      return new StringBuffer()
        .append(super.toString()).append("\r\n\tSID: \t\t").append(sid) //$NON-NLS-1$
        .append("\r\n\tSERVICE: \t\t").append(source.getUDN()).append("->").append(source.getId()) //$NON-NLS-1$ //$NON-NLS-2$
        .toString();
    }
    
    /**
     * This clears references and state so a self-destructed manager holds nothing, and setting
     * terminated stops a retry loop. Afterwards source is null, so toString() and the network
     * methods cannot be used.
     */
    public void destroy() {
      host = null;
      path = null;
      sid = null;
      source = null; 
      
      autoDestruct = false;
      running = false;
    	terminated = true;
      inSubscribe = false;
      inUnsubscribe = false;
      subscribed = false;
    }
    
    /**
     * returns true if this subscription manager is subscribed to the event source
     * @return true if is subscribed.
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * disables the network access for this specific subs manager
     */
    public void disableNet() {
      this.enableNet = false;
    }
    
    /**
     * The service's event URL is parsed once here. Host, port and path stay fixed for the life of
     * this manager.
     */
    public SubMan(UPnPServiceImpl src, UPnPExecutionContext upnpExecContext) throws IOException {
        source = src;
        this.upnpExecContext = upnpExecContext;
        
        try {
            URL url = new URL(source.getEventUrl());
            this.host = url.getHost();
            this.port = url.getPort();
            // A URL with no explicit port uses 80.
            this.port = (port == -1) ? 80 : port;
            // getFile() keeps any query string, and it is sent in the request line as is.
            this.path = url.getFile();
        } catch(MalformedURLException mue) {
          if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0,
                "SubMan.java", 121, "SubMan", "SubMan", "", mue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          }
          // Callers see a malformed event URL only as an IOException.
          throw new IOException(new StringBuffer()
            .append("Ivalid Subscribtion URL: ").append(mue.getMessage()).toString()); //$NON-NLS-1$
        }
    }

    /**
   * Constructs the re-subscription header.
   */
  private byte[] getResubscribeHeader() {

    StringBuffer headerBuff = new StringBuffer();

    // This asks for 1800 s, but the TIMEOUT the device grants is what sets the expiry.
    headerBuff.append("SUBSCRIBE ").append(path).append(" HTTP/1.1").append("\r\n")
        .append("HOST: ").append(host).append(":").append(port).append("\r\n")
        .append("SID: uuid:").append(sid).append("\r\n")
        .append("CONNECTION: close").append("\r\n")
        .append("TIMEOUT: Second-").append(1800).append("\r\n")
        .append("\r\n");

    // getBytes() uses the platform default charset.
    return headerBuff.toString().getBytes();
  }

  /**
   * Constructs the un-subscription header.
   */
  private byte[] getUnsubscribeHeader() {

    StringBuffer headerBuff = new StringBuffer();

    headerBuff.append("UNSUBSCRIBE ").append(path).append(" HTTP/1.1").append("\r\n")
        .append("HOST: ").append(host).append(":").append(port).append("\r\n")
        .append("CONNECTION: close").append("\r\n")
        .append("SID: uuid:").append(sid).append("\r\n")
        .append("\r\n");

    return headerBuff.toString().getBytes();
  }

  /**
   * Constructs the subscription header using the IP of the passed network interface.
   * 
   * @param iface the interface to be used for constructing the event sink
   */
  private byte[] getSubscribeHeader(InetAddress iface) {
    StringBuffer headerBuff = new StringBuffer();

    headerBuff.append("SUBSCRIBE ").append(path).append(" HTTP/1.1").append("\r\n")
        .append("HOST: ").append(host).append(":").append(port).append("\r\n")
        .append("CALLBACK: <").append(Statics.getEventSinck(iface)).append(">").append("\r\n")
        .append("NT: upnp:event").append("\r\n")
        .append("CONNECTION: close").append("\r\n")
        .append("TIMEOUT: Second-").append(1800).append("\r\n")
        .append("\r\n");

    return headerBuff.toString().getBytes();
  }

  /**
   * Updates the internal timer. The timer might get reset as a result of this
   * operation.
   */
  private void updateTimer() {

    if (isSubscribed()) {

      // Renewal is due 8 s before expiry. Just after a grant of Second-1800, time_left is about
      // 1,800,000 - 8,000 = 1,792,000 ms.
      long time_left = timeout - 8000L - System.currentTimeMillis();
      if (time_left > 0) {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
          Logger.trace(0, "SubMan.java", 191, "SubMan", "updateTimer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
              "Add timer listener for notification after: " + time_left); //$NON-NLS-1$
        }

        upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, time_left);
      } else {
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
          Logger.trace(0, "SubMan.java", 194, "SubMan", "updateTimer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
              "Remove the timer listener, if set."); //$NON-NLS-1$
        }

        upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
        // With under 8 s left, or already past expiry, renewal starts at once instead of
        // scheduling a delay that is not positive.
        this.timer(TIMER_EVENT_TYPE);
      }
    } else {
      // A failed or ended subscription gets no further renewals.
      upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
    }
  }

  /**
   * This is the timer callback and also the immediate-renewal path. Clearing terminated lets the
   * loop in doSubscribe run again after an earlier success set it.
   */
  public void timer(int event) {
    if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
      Logger.trace(0, "SubMan.java", 201, "SubMan", "timer", "Received timer notification!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    this.reSubscribe = true;
    this.terminated = false;
    this.subscribe();
  }

  /**
   * Subscribes/re-subscribes (if necessary) to service for events. 
   * Asynchronous method.
   * When the operation ends successfully (subscription or renewal) a 
   * configured Timer is added to the Scheduler to wake-up in a 
   * predefined offset before the subscribtion expiration time
   */
  public void subscribe() {
    synchronized (subscriptionLock) {
      // Repeated calls coalesce: while a subscribe task is queued or running, further calls do
      // nothing.
      if (!inSubscribe) {
        this.inSubscribe = true;
        this.doSubs = true;
        this.running = true;
        // run() takes subscriptionLock, so pooled tasks of one manager never overlap.
        Shared.tp.execute(this, SUBSCRIBING_NAME_PREFIX
            + source.getParentDevice().getUDN() + "->" + source.getId()); //$NON-NLS-1$
      }
    }
  }

  /**
   * Unsubscribe from the event notification service.
   * Actual action happens in a separate thread. This method does not block.
   * 
   * @param autodestruct if set to true the object will be destroyed after the unsubscription
   */
  public void unsubscribe(boolean autodestruct) {
      synchronized(subscriptionLock) {
          // no more renewals
          this.upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
  
          if (this.inUnsubscribe  || !this.subscribed && !this.running) {
            return; // already unsubscribing or neither subscribed nor subscribing
          }
    
          if (this.running || this.terminated) {
            // interrupt the subscription (and its retry wait) and unsubscribe asap
            this.terminated = true;
            this.running = false;
            if (this.subscribed) {
              // a renewal that has not started yet unsubscribes instead
              this.doSubs = false;
            }
            autoDestruct = autodestruct;
            subscriptionLock.notifyAll();
            return;
          }
    
          // This is reached only when no task is running: a separate unsubscribe task is started.
          this.doSubs = false;
          this.inUnsubscribe = true;
          this.running = true;
          
          autoDestruct = autodestruct;
          Shared.tp.execute(this, UNSUBSCRIBING_NAME_PREFIX + sid );
      }
  }

  /* (non-Javadoc)
   * 
   * Runs the code to handle the subscription/resubscription/unsubscription. 
   */
  public void run() {
      // The whole task holds subscriptionLock, except during the retry wait in doSubscribe, which
      // releases it.
      synchronized(subscriptionLock) {
        try {
          if (doSubs) {
            
            if (Logger.measurements) {
              
              long tic = Time.getTick();
              
              doSubscribe();
              
              long res = Time.getTick() - tic;
              
              Logger.measure(this.getMeasurementMessage(null), res);
              
            } else {
              
              doSubscribe();
            }
            
            updateTimer();
            
          } else {
            
            if (Logger.measurements) {
              
              long tic = Time.getTick();
              
              // doUnsubscribe nulls sid, so it is read beforehand for the measurement message.
              final String cachedSID = this.sid; //Caches the current SID.
              
              doUnsubscribe();
              
              long res = Time.getTick() - tic;
              
              Logger.measure(getMeasurementMessage(cachedSID), res);
              
            } else {
              
              doUnsubscribe();
            }
          }
        }
        finally {
          // The flags are reset in every case so that a later subscribe or unsubscribe can start,
          // and waitFor is woken.
          this.running = false;
          this.terminated = false;
          this.inUnsubscribe = false;
          this.inSubscribe = false;
          
          subscriptionLock.notifyAll();
        }

        // This runs after the flags are reset. destroy() nulls source, so this manager must not be
        // used afterwards.
        if (autoDestruct) {
          if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
            Logger.trace(0, "SubMan.java", 419, "SubMan", "run", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                "self-destruct for " + this); //$NON-NLS-1$
          }
          destroy();
        }
      } // ~ sync
  }

  /**
   * Waits for the service to stop.
   */
  public void waitFor() {
    if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
      Logger.trace(0, "SubMan.java", 241, "SubMan", "waitFor", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
          "trying to lock sunc object"); //$NON-NLS-1$
    }
    synchronized(this.subscriptionLock) {
      try {
        long elapsed = 0;
        long tick = Time.getTick();
        // The remaining time is recomputed after each wakeup, because notifyAll or a spurious
        // wakeup can end a wait early. With stopTimeout 5000 and a wakeup at 1200 ms, the next
        // wait is 3800 ms. The loop condition keeps the argument above zero, so wait(0), which
        // waits without limit, is never called.
        while (this.running && elapsed < Shared.stopTimeout) {
          this.subscriptionLock.wait(Shared.stopTimeout - elapsed);
          elapsed = Time.getTick() - tick;
        }

        if (this.running) {
          Logger.trace(2, "SubMan.java", 252, "SubMan", "waitFor", "Still running after " + Shared.stopTimeout + " ms stopping timeout.", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        }
      } catch (InterruptedException ex) {
        //ignore
      }
    }
  }

    /**
     * Subscribe again for event notification. May overtake previous subscription.
     * 
     * @throws Exception in case subscribing again is impossible.
     */
    void subscribeAgain() throws Exception {
		source.updateSubMan();
    }
    
    /** The lock used to synchronize the subscription and unsubscription */
    private final Object subscriptionLock = new Object();

      /**
       * This loops until the subscription succeeds, the retries run out or unsubscribe sets
       * terminated. The SUBSCRIBE is sent when there is no SID yet, and a renewal otherwise.
       */
      private void doSubscribe() {

        int subscribtionFailCount = 0;

        Object[] resp = new Object[2];

        synchronized (SubMan.class) {
          // ++ on a volatile field is not atomic, hence the class lock.
          subsInProgress ++;
        }
        // This stays false for the whole attempt. A renewal that fails therefore leaves the
        // manager unsubscribed, and updateTimer then schedules nothing.
        this.subscribed = false;

        try {
          // try - fail strategy
          while (!terminated && (!subscribed || reSubscribe)) {
            Socket sock = null;
            HttpSession hr = null;
            try {
              // The socket is bound to the parent device's network interface, and the CALLBACK
              // header is built for that same interface.
              sock = Shared.nip.createSocket(InetAddress.getByName(host), source
                  .getParentDevice().getNetworkInterface(), port, 0);

              // establish connection according to the subscription type
              if (sid == null) { // [*] SUBSCRIBE TO THE SERVER

                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                  Logger.trace(0, "SubMan.java", 281, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                      "doSubscribe", "Subscribing for events from " + source.getParentDevice().getUDN() + "->" + source.getId(), null); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // SUBSCRIBE to the serrver
                hr = HttpClient.parse(sock, getSubscribeHeader(source.getParentDevice()
                    .getNetworkInterface()), null);

                synchronized (Statics.sidSubMan) {

                  if (this.parseResp(hr, resp) != 0) {
                    throw new IOException();
                  }
                  if (resp[0] != null && resp[0].toString().length() > 0) {
                    // The duplicate check and the put below share the sidSubMan lock, so one SID
                    // never maps to two managers. A duplicate ends the attempt without retry and
                    // leaves this manager unsubscribed.
                    if (Statics.sidSubMan.get(resp[0]) != null) {
                      // handle duplicate
                      Logger.trace(1, "SubMan.java", 310, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                          "doSubscribe", //$NON-NLS-1$
                          "Subscribing will be skipped, because of duplicated SID: " + resp[0] + "; from: " + sock, null); //$NON-NLS-1$ //$NON-NLS-2$
                      return;
                    }
                    sid = (String) resp[0];
                    seq = 0; // a new subscription counts its events from 0
                    // A grant of Second-300 at time t gives an expiry of t + 300,000 ms. 1800 is
                    // passed as the fallback value.
                    timeout = System.currentTimeMillis()
                        + Shared.parseLong((String) resp[1], 1800L) * 1000;

                    Statics.sidSubMan.put(sid, this);
                    Statics.servSubMan.put(source, this);

                    this.subscribed = true;
                    this.terminated = true;

                    hr.close();
                    hr = null;
                  }
                } // ~ synch.
              } // ~ if sid == null
              else { // [*] RE-SUBSCRIBE

                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                  Logger.trace(0, "SubMan.java", 321, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                      "doSubscribe", //$NON-NLS-1$
                      "Resubscribing for events from " + source.getUDN() + "->" + source.getId(), null); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // RE-SUBSCRIBE
                hr = HttpClient.parse(sock, getResubscribeHeader(), null);

                synchronized (Statics.sidSubMan) {

                  if (parseResp(hr, resp) != 0) {
                    // we have to send another subscribe
                    Statics.sidSubMan.remove(sid);
                    Statics.servSubMan.remove(source);

                    sid = null;
                    throw new IOException("The server refused the request with: " + hr.getCommandString()); //$NON-NLS-1$
                  }

                  timeout = System.currentTimeMillis()
                      + Shared.parseLong((String) resp[1], 1800L) * 1000;

                  this.subscribed = true;
                  this.terminated = true;
                  this.reSubscribe = false;
                } // ~ sync
              } // ~ re-subscribe
            } catch (IOException ioe) {
              // subscribe IO failed
              if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "SubMan.java", 340, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                    "doSubscribe", "An IO error while subscribing for events.", ioe); //$NON-NLS-1$ //$NON-NLS-2$
              }
              // Only IO failures are counted and retried. Any other Throwable, caught below, ends
              // the attempt without a retry.
              subscribtionFailCount++;
            } catch (Throwable t) {
              if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "SubMan.java", 344, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                    "doSubscribe", "An error while subscribing for events.", t); //$NON-NLS-1$ //$NON-NLS-2$
              }
              return;
            } finally {
                closeSession(sock, hr);
            }

            if (terminated) {
              break;
            }

            // Attempts stop once the count exceeds the maximum. With a maximum of 3 there are 4
            // attempts and 3 waits of 2 minutes.
            if (subscribtionFailCount > Shared.subscribtionMaxRetries) {
              break;
            }

            try {
              // wait a little and try again; the wait frees the lock, so that unsubscribe can end it
              synchronized(subscriptionLock) {
                if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                  Logger.trace(0, "SubMan.java", 356, "SubMan", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                      "doSubscribe", "Re/subscribing for events from " + source.getUDN() + "->" + source.getId() + "\r\n Failed!\t\nwill wait for 2 minutes and retry " + (Shared.subscribtionMaxRetries - subscribtionFailCount) + " more times",
                      null);
                }
                subscriptionLock.wait(2 * 60 * 1000);
              }
            } catch (Exception ex) {
              // ignored
            }
          } // ~ while
        } finally {
            synchronized (SubMan.class) {
              subsInProgress--;
            }
            // This is cleared here, before run() calls updateTimer, so an immediate renewal from
            // updateTimer can queue a new task through subscribe().
            this.inSubscribe = false;
        }
      }

  /**
   * Closes the HTTP session, or the socket if no session was created.
   */
  private void closeSession(Socket sock, HttpSession hr) {
    try {
        if(hr != null) {
            // Only one of the two is closed: the session when one was created, otherwise the bare
            // socket.
            hr.close();
        } else if(sock != null) {
            sock.close();
        }
    } catch(Exception ex) {
        Logger.trace(1, "SubMan.java", 381, "SubMan", "closeSession", "An error while closing the HTTP session.", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
  }

  private void doUnsubscribe() {

    // With network access disabled no UNSUBSCRIBE is sent, but the local registrations below are
    // still removed.
    if (this.enableNet) {
      if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
        Logger.trace(0, "SubMan.java", 427, "SubMan", "doUnsubscribe", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "Unsubscribing from \r\nSERVICE: " + source.getUDN() + "->" + source.getId() + "\r\nSID: " + sid, null); //$NON-NLS-1$ //$NON-NLS-2$
      }
      Socket sock = null;
      HttpSession hr = null;
      try {

        if (Shared.nip != null) {
          sock = Shared.nip.createSocket(InetAddress.getByName(host), source
              .getParentDevice().getNetworkInterface(), port, 0);
          hr = HttpClient.parse(sock, getUnsubscribeHeader(), null);
        }
      } catch (Exception ex) {
        // Send failures are only logged. Local state is cleared regardless.
        Logger.trace(2, "SubMan.java", 438, "SubMan", "doUnsubscribe", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "An error while unsubscribing to host: " + host + "; SID: " + sid, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } finally {
        closeSession(sock, hr);
      }
    }

    if (Statics.sidSubMan != null) {
      synchronized (Statics.sidSubMan) {
        if (sid != null) {
          Statics.sidSubMan.remove(sid);
          Statics.servSubMan.remove(source);
        }
      }
    }

    sid = null;
    inUnsubscribe = false;
    this.subscribed = false;
  }

  /**
   * Parses the response in order to obtain the SID and TIMEOUT headers 
   * of the HTTP SUBSCRIBE response
   */
  private int parseResp(HttpSession hr, Object[] resp) {
    int result = -1;
    String cmd = hr.getCommandString();
    
    if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
      Logger.trace(0, "SubMan.java", 473, "SubMan", "parseResp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
          "In SubMan->parseResp() command:" + cmd, null); //$NON-NLS-1$
    }

    // Any status line containing "200" counts as success. One containing '5' anywhere gives 5, and
    // anything else gives -1. Callers treat every non-zero result as failure.
    if (cmd.indexOf("200") != -1) { //$NON-NLS-1$
      result = 0;
      String hsid = (String) hr.getHeaders().get("SID"); //$NON-NLS-1$

      //extract the Subscribtion TIMEOUT header
      String time = (String) hr.getHeaders().get("TIMEOUT"); //$NON-NLS-1$
      if (time == null) { // invalid: take the requested duration
        time = String.valueOf(1800);
      } else {
        // "Second-1800" becomes "1800". A value without the prefix is passed on unchanged.
        if (time.startsWith("SECOND-") || time.toUpperCase().startsWith("SECOND-")) { //$NON-NLS-1$ //$NON-NLS-2$
          // extract the time value
          time = time.substring("SECOND-".length()); //$NON-NLS-1$ 
        }
      }

      // cleanup
      if (hsid.startsWith("uuid:")) { //$NON-NLS-1$
        // The stored SID has no "uuid:" prefix, and the request headers add it back.
        hsid = hsid.substring("uuid:".length()); //$NON-NLS-1$
      }

      resp[0] = hsid;
      resp[1] = time;

    } else if (cmd.indexOf('5') > -1) {
      resp[0] = null;
      resp[1] = null;
      result = 5;
    }
    return result;
  }

    /**
     * Returns Message to be used for measurement loggin
     * @param sid the SID or null if this.sid is to be used.
     * @return the Message to be used for measurement loggin.
     */
    private StringBuffer getMeasurementMessage(String sid) {
        StringBuffer measurementMessage = new StringBuffer();

        //Adds (Un)subscription action.
        measurementMessage.append(this.doSubs ? "Subscription to service: " : "Unsubscription to service: ");//$NON-NLS-1$ //$NON-NLS-2$
        
        //Adds service id.
        measurementMessage.append(source.getUDN());
        measurementMessage.append("->");//$NON-NLS-1$
        measurementMessage.append(source.getId());

        //Adds SID if any.
        if(null == sid) {
            sid = this.sid;
        }
        if(null != sid) {
            measurementMessage.append(" with SID: ");//$NON-NLS-1$
            measurementMessage.append(sid);
        }
        
        //Adds Service URL.
        measurementMessage.append(" on: ");//$NON-NLS-1$
        measurementMessage.append(this.source.getEventUrl());

        return measurementMessage;
    }

  /**
   * This method is called when a 'NOTIFY' request is received. It processes the
   * data properly. The request is handled only when the parameters are
   * valid.
   */
  public int processRequest(Hashtable event, long sq) {

    // network access is disabled for this manager
    if (!this.enableNet) {
      // With network access disabled, events are acknowledged but neither checked nor delivered.
      return SUBMAN_OK;
    }

    if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
      Logger.trace(0, "SubMan.java", 503, "SubMan", "processRequest", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
          "Event seq:\r\n\tReceived: " + sq + "\tExpected: " + seq, null); //$NON-NLS-1$
    }

    // A mismatch delivers nothing and leaves seq unchanged.
    if (sq != this.seq) {
      return SUBMAN_RESUBSCRIBE; // wrong sequence
    }

    Enumeration keys = event.keys();
    Hashtable result = new Hashtable(event.size());

    Object[] tmp = new Object[1];
    while (keys.hasMoreElements()) {
      String nam = (String) keys.nextElement();
      SSV ssv = source.getSSVByName(nam);
      if (ssv == null) {
        // One unknown variable rejects the whole event: nothing is delivered and seq does not
        // advance.
        return SUBMAN_ERROR;
      }

      // determine the type
      String val = (String) event.get(nam);
      Shared.determineType(ssv.getUPnPDataType(), val, tmp);
      if (tmp[0] != null) {
        result.put(ssv, tmp[0]);
      } else {
        Logger.trace(2, "SubMan.java", 520, "SubMan", "processRequest", "Unknown event type: " + ssv.getUPnPDataType() + ". The event value will be skipped!", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    // seq advances even when some values were skipped for an unknown type. After 4294967295 the
    // next expected value is 1, not 0. 0 is only expected for the first event after a new SID is
    // granted.
    seq++;
    if (seq > MAX_EVENT_NUMBER) {
      seq = 1;
    }

    source.sstUpdate(result);

    return SUBMAN_OK;
  }
}
