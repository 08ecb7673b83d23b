package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Small HTTP server that accepts requests and dispatches them to the
 * handlers registered for the HTTP commands (GET, SUBSCRIBE, etc.).
 */
public class HttpServer extends Thread implements ObjectCreator {

    /**
     * Registers the debug switch that gates the level-0 traces in this class.
     */
    private static int dbgIndex = Logger.addDebugProperty(
                                "mbs.upnp.debug.util.HttpServer");

    public class HttpCommandParser implements Runnable {

        private HttpSession hs = null;
        private ObjectPool parserPool = null;

        public void setRequest(HttpSession session, ObjectPool pool) {
            hs = session;
            parserPool = pool;
        }

        public void run() {
            // A parser run without setRequest, or run a second time, does nothing.
            if (null == parserPool || null == hs) {
                return;
            }
            //return ourselves back in the pool now for later reuse
            //this is not about runnable reuse issues for the threadpool
            HttpSession session = hs;
            ObjectPool pool = parserPool;
            hs = null;
            parserPool = null;
            // Fields are cleared and the parser returned to the pool before the request is
            // handled, so the accept thread may hand this instance to another request at once;
            // from here on only the locals session and pool may be used.
            pool.releaseObject(HttpCommandParser.this);
            
            try {
                // A null command string throws here and is only logged by the outer catch before
                // the session is closed.
                UPnPHttpCommandHandler hnd = getHttpCommandHandler(session.getCommandString());
                if (hnd == null) {
                    try {
                        session.setSoTimeout(100);
                        sendError(session, httpServiceUnavailable);
                    } catch (Exception e) {
                        if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                            Logger.trace(0,
                                         "HttpServer.java", 115,
                                         "HttpServer.HttpCommandParser", "run",
                                         "An error while sending the error response code.",
                                         e);
                        }
                    }
                } else {
                    try {
                        hnd.parseRequest(session);
                    } catch (Throwable t) {
                        Logger.trace(1,
                                     "HttpServer.java", 104,
                                     "HttpServer.HttpCommandParser", "run",
                                     ("Error while processing a " + "\"") +
                                     session.getCommandString() + "\"" +
                                     " request.", t);
                        
                        session.setSoTimeout(100);
                        sendError(session, httpServiceUnavailable);
                    } 
                }
                
            } catch (Throwable t) {
                Logger.trace(1,
                             "HttpServer.java", 120,
                             "HttpServer.HttpCommandParser", "run",
                             "Invalid http request ", t);
            } finally {
                // The session is closed on every path, whether the handler succeeded, threw, or no
                // handler matched; responses carry CONNECTION: close.
                session.close();    
            }
            
        }

        private UPnPHttpCommandHandler getHttpCommandHandler(String commandString) {
            // The command is the text before the first space, e.g. "GET /desc.xml HTTP/1.1" gives
            // "GET". No space, or an unregistered command, gives null and the caller answers 503.
            int firstWhiteSpace = commandString.indexOf(' ');
            if (-1 == firstWhiteSpace) {
                return null;
            }

            return (UPnPHttpCommandHandler)handlers.get(commandString.substring(0, firstWhiteSpace));
        }
    }

    public Object getInstance() {
        return new HttpCommandParser();
    }

    //handlers for different http commands such as GET, SUBSCRIBE, etc.
    private Hashtable handlers = new Hashtable(6);

    //constant strings for the name of HTTP threads
    private static final String HTTP_REQUEST_RUNNABLE_NAME =
        "[UPnPDriver] - " + " HTTP request from - ";

    private static final String UPnP_SERVER_NAME =
        "[UPnPDriver] -  HTTP, EVENTSUB, CONTROL and Eventing Server";

    //for each ip interface a url root is cached here
    private static Hashtable localUrlsCache = new Hashtable(4);

    //headers for different http 1.1 responses
    private final static String HTTP_STATUS_200 = "200 OK";
    private final static String HTTP_STATUS_503 = "503 Service Unavailable";
    private final static String HTTP_STATUS_404 = "404 Not Found";
    private final static String HTTP_STATUS_412 = "412 Precondition Failed";
    private final static String HTTP_STATUS_400 = "400 Bad Request";

    //both dependent on the product and the upnp version
    public static String serverString =
        getServerString(Shared.productVersion, Shared.upnpVersion);

    public static String httpOK = getHttpResponse(HTTP_STATUS_200);
    public static byte[] httpOKBytes = HttpServer.httpOK.getBytes();
    static byte[] httpServiceUnavailable =
        getHttpResponse(HTTP_STATUS_503).getBytes();
    public static byte[] httpNotFound =
        getHttpResponse(HTTP_STATUS_404).getBytes();
    public static byte[] httpPreconditionFailed =
        getHttpResponse(HTTP_STATUS_412).getBytes();
    public static byte[] httpBadRequest =
        getHttpResponse(HTTP_STATUS_400).getBytes();

    public static void init() {
        // serverString must be rebuilt before the responses, because getHttpResponse embeds it;
        // the same order holds for the static field initializers above.
        serverString = getServerString(Shared.productVersion, Shared.upnpVersion);

        httpOK = getHttpResponse(HTTP_STATUS_200);
        httpOKBytes = HttpServer.httpOK.getBytes();
        httpServiceUnavailable = getHttpResponse(HTTP_STATUS_503).getBytes();
        httpNotFound = getHttpResponse(HTTP_STATUS_404).getBytes();
        httpPreconditionFailed = getHttpResponse(HTTP_STATUS_412).getBytes();
        httpBadRequest = getHttpResponse(HTTP_STATUS_400).getBytes();
    }

    //server socket
    private ServerSocket[] servers;
    private volatile boolean terminated = false;
    private volatile boolean running = false;
    //index of the next server socket to get a thread that accepts on it
    private int nextServer = 0;

    //pool of http command parsers
    private ObjectPool commandParsers;

    /**
     * Returns the http root where requests are accepted,
     * for example "http://203.0.113.2:59999/".
     *
     * @param iface interface to use for the url root.
     */
    public String getRoot(InetAddress iface) {
        // A null interface means the first network interface.
        if (null == iface) {
            iface = Shared.netInterfaces[0];
        }

        for (int i = 0; i < Shared.netInterfaces.length; i++) {
            // Identity comparison: only the exact InetAddress instances in Shared.netInterfaces
            // are cached; an equal but different instance gets a new root built on every call.
            if (iface == Shared.netInterfaces[i]) {
                String root = (String)localUrlsCache.get(iface);
                if (root == null) { //lazy cache fill
                    root = generateHttpRoot(iface);
                    localUrlsCache.put(iface, root);
                }

                return root;
            }
        }

        return generateHttpRoot(iface);
    }

    public HttpServer(ServerSocket[] ss)
        throws IOException {
        super(UPnP_SERVER_NAME);
        servers = ss;

        commandParsers = new ObjectPool(this, 4, 5, 4);

        for (int i = 0; i < ss.length; i++) {
            Logger.trace(3, "HttpServer.java", 165, "HttpServer", "HttpServer",
                         "HTTPServer Created running on: " + ss[i].getInetAddress() +
                         ":" + ss[i].getLocalPort());
            try {
                // The timeout makes accept return periodically, so run can notice terminated
                // without a connection arriving.
                ss[i].setSoTimeout(UPnPConstants.propertyValServerSocketTimeout);
            } catch (Exception e) {
                Logger.trace(2,
                             "HttpServer.java", 170,
                             "HttpServer", "HttpServer",
                             "Cannot set the server socket timeout: " + ss[i], e);
            }
        }
    }

    public void addHandler(UPnPHttpCommandHandler hnd,
                           String command) {
        // Each command maps to one handler; to replace one, call removeHandler first. Keys match
        // the command token exactly, including case.
        if (handlers.get(command) != null) {
            throw new IllegalArgumentException(("A handler for " + command) +
                " has been already registered");
        }
        handlers.put(command, hnd);
    }

    public void removeHandler(String command) {
        handlers.remove(command);
    }

    /**
     * Accepts connections until terminated and hands each request
     * to the thread pool for processing. Each server socket accepts
     * on a thread of its own.
     */
    public void run() {
        running = true;
        int index;
        // Each thread running this Runnable claims the next socket index under the lock and, while
        // sockets remain, starts one more thread; with three sockets, thread 0 starts the thread
        // for 1, which starts the thread for 2.
        synchronized (servers) {
            index = nextServer++;
        }
        if (index + 1 < servers.length) {
            new Thread(this, UPnP_SERVER_NAME).start();
        }

        while (!terminated) {
            Socket sock = null;

            try {
                try {
                    //accept works with a timeout
                    sock = servers[index].accept();
                } catch (InterruptedIOException iioe) {
                    if (terminated) {
                        break;
                    }

                    //timed out, check for termination again
                    continue;
                }

                //spawn a new task for handling the request
                if (sock != null) {
                    HttpSession hs = HttpClient.parse(sock);
                    HttpCommandParser hcp = (HttpCommandParser)commandParsers.getObject();
                    hcp.setRequest(hs, commandParsers);

                    //schedule the request for processing
                    if (null != Shared.tp) {
                        Shared.tp.execute(hcp,
                                          HTTP_REQUEST_RUNNABLE_NAME +
                                          sock.getInetAddress().getHostAddress());
                    } else {
                        commandParsers.releaseObject(hcp);
                        hs.close();
                    }
                }
            } catch (IOException ioe) {
                // The accepted socket is closed on failure, since no parser took ownership of it.
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (IOException e) {
                    }
                }

                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0,
                                 "HttpServer.java", 221,
                                 "HttpServer", "run",
                                 "An io exception in HTTP server.", ioe);
                }
            } catch (Throwable th) {
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (IOException e) {
                    }
                }

                //we should not be here, this is unexpected
                Logger.trace(1,
                             "HttpServer.java", 230,
                             "HttpServer", "run",
                             "Unexpected error has occurred: " + th, th);
            }
        }

        // Clearing the pool drops the parsers and any references they still hold.
        running = false;
        //clear the pool of pooled http parsers, hence release any reference to various components
        commandParsers.clear();
    }

    /**
     * Terminate HTTP server.
     */
    public void terminate() {
        // The flag is set before the sockets are closed, so the accept failure caused by the close
        // is followed by a terminated check that ends the loop.
        terminated = true;

        for (int i = 0; i < servers.length; i++) {
            try {
                servers[i].close();
            } catch (IOException ioe) {
                if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                    Logger.trace(0,
                                 "HttpServer.java", 244,
                                 "HttpServer", "terminate",
                                 "An error while closing server socket: " + servers[i],
                                 ioe);
                }
            } catch (Throwable th) {
                Logger.trace(1,
                             "HttpServer.java", 247,
                             "HttpServer", "terminate",
                             "An error while closing server socket: " + servers[i],
                             th);
            }
        }

        //for the local urls, clean the cache
        localUrlsCache.clear();
    }

    /**
     * Blocks until the server thread has stopped running.
     */
    public void waitFor() {
        // Polls running every 200 ms; nothing notifies this lock, and interrupts are ignored. It
        // returns at once if run has not yet set running.
        Object s = new Object();

        while (running) {
            synchronized (s) {
                try {
                    s.wait(200);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Sends an HTTP error response
     *
     * @param session http session
     * @param error cached HTTP response headers to be sent
     */
    public static void sendError(HttpSession session, byte[] error) {
        try {
            OutputStream os = session.getOutputStream();
            // Each error constant ends with "DATE: ", so the date value and the blank line written
            // next complete the headers. Write failures are only logged, and only in debug mode.
            os.write(error);
            //value of the DATE header and end of the headers
            os.write((DateFormat.format(System.currentTimeMillis()) +
                "\r\n\r\n").getBytes());
        } catch (IOException ioe) {
            if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) {
                Logger.trace(0,
                             "HttpServer.java", 272,
                             "HttpHandler", "sendError",
                             "An error while sending the error.", ioe);
            }
        }
    }

    /**
     * Internal method: builds the url root for the given interface.
     * Method getRoot() caches the result in the map.
     */
    private String generateHttpRoot(InetAddress iface) {
        return "http://" + Shared.nip.getUrlHostAddress(iface) + ':' +
            servers[0].getLocalPort() + '/';
    }

    /**
     * Internal method that builds the SERVER header from the product and upnp
     * information for the http and ssdp service headers.
     */
    private static String getServerString(String productVersion,
                                          String upnpVersion) {
        final String osName = PropertiesAccess.getProperty("os.name",
            "Unknown OS name");

        final String osVersion = PropertiesAccess.getProperty("os.version",
            "Unknown version");

        // Produces "SERVER: <os.name>/<os.version> UPnP/1.0 <product>/<productVersion> UPnP Export
        // Manager/<upnpVersion>". The system properties fall back to fixed text when absent.
        StringBuffer serverString = new StringBuffer("SERVER");
        synchronized (serverString) {
            serverString.append(": ");
            serverString.append(osName);
            serverString.append('/');
            serverString.append(osVersion);
            serverString.append(' ');
            serverString.append("UPnP/1.0");
            serverString.append(' ');

            if (Shared.isMBS) {
                serverString.append("ZalnoRen mBedded Server");
                serverString.append('/');
                serverString.append(productVersion);
            } else {
                serverString.append("Unknown OSGi Framework/Unknown version");
            }

                //UPnP Driver name
            serverString.append(" UPnP Export Manager");
            serverString.append('/');
            serverString.append(upnpVersion);

            return serverString.toString();
        }
    }

    /**
     * Private function, used internally.
     * Generates the response header based on the status code,
     * ending with the DATE header name.
     * This function is used to cache the header.
     */
    private static String getHttpResponse(String statusCode) {
        // The header ends with the DATE name and no value, so it can be cached; senders must
        // append the date and "\r\n\r\n".
        return "HTTP/1.1 " + statusCode + "\r\n" +
            serverString + "\r\n" +
            "CONNECTION: close\r\n" +
            "DATE: ";
    }
}
