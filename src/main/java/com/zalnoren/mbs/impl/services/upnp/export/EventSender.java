package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends one GENA event message (NOTIFY) to one subscriber. The EventManager takes the senders from
 * <code>EventManager.EVENT_SENDERS_POOL</code>, sets the subscriber and the event body and runs them in the
 * thread pool; a sender gives itself back to the pool when done.
 * <p>
 * After <code>EventManager.MAX_ERRORS</code> failed deliveries in a row the subscriber is unsubscribed.
 *
 * @see EventManager
 * @see Subscriber
 */
class EventSender implements Runnable, ObjectCreator {

    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.export.EventSender");

    /** The event manager, set by its constructor and cleared by its terminate(). */
    static EventManager evMan;

    /** The longest status line read from a subscriber. */
    private static final int MAX_STATUS_LINE = 512;

    private Subscriber sub;
    private byte[] body;
    private long seq;

    public Object getInstance() {
        return new EventSender();
    }

    /**
     * Sets the subscriber and the event and takes the subscriber's next SEQ. Called under the subscriber's lock.
     *
     * @param s
     *            the subscriber to notify
     * @param body
     *            the UTF-8 encoded <code>propertyset</code> document
     */
    void setSubs(Subscriber s, byte[] body) {
        this.sub = s;
        this.body = body;
        this.seq = s.nextSeq();
    }

    public void run() {
        Subscriber s = sub;
        byte[] b = body;
        long sq = seq;
        sub = null;
        body = null;
        if (s == null || b == null) {
            return;
        }

        boolean inTurn = s.waitTurn(sq);
        boolean sent = false;
        try {
            sent = send(s, b, sq);
            if (sent) {
                s.errors = 0;
            } else {
                s.errors++;
            }
        } finally {
            s.endTurn(sq, inTurn);
        }

        if (!sent && s.errors >= EventManager.MAX_ERRORS) {
            EventManager em = evMan;
            Logger.trace(2, "EventSender.java", 81, "EventSender", "run", new StringBuffer().
                append("The subscriber with SID: ").append(s.sid).append(" failed ").append(s.errors).
                append(" events in a row and is unsubscribed.").toString(), null);
            if (em != null) {
                em.unsubscribe(null, s.sid);
            }
        }
        EventManager.EVENT_SENDERS_POOL.releaseObject(this);
    }

    /**
     * Sends the NOTIFY message and reads the status line of the answer.
     *
     * @return true if the subscriber answered 200
     */
    private boolean send(Subscriber s, byte[] b, long sq) {
        int port = s.port == -1 ? 80 : s.port;
        String path = s.callBack == null || s.callBack.length() == 0 ? "/" : s.callBack;
        Socket sock = null;
        try {
            sock = Shared.nip.createSocket(InetAddress.getByName(s.host), s.iface, port, 0);

            StringBuffer header = new StringBuffer(300);
            header.append("NOTIFY ").append(path).append(" HTTP/1.1").append("\r\n").
                append("HOST: ").append(s.host).append(':').append(port).append("\r\n").
                append("CONTENT-TYPE: text/xml; charset=\"utf-8\"").append("\r\n").
                append("CONTENT-LENGTH: ").append(b.length).append("\r\n").
                append("NT: upnp:event").append("\r\n").
                append("NTS: upnp:propchange").append("\r\n").
                append("SID: uuid:").append(s.sid).append("\r\n").
                append("SEQ: ").append(sq).append("\r\n").
                append("CONNECTION: close").append("\r\n").
                append("\r\n");
            byte[] h = header.toString().getBytes();
            byte[] message = new byte[h.length + b.length];
            System.arraycopy(h, 0, message, 0, h.length);
            System.arraycopy(b, 0, message, h.length, b.length);

            OutputStream os = sock.getOutputStream();
            os.write(message);
            os.flush();

            String status = readLine(sock.getInputStream());
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
                Logger.trace(0, "EventSender.java", 125, "EventSender", "send", new StringBuffer().
                    append("Event SEQ ").append(sq).append(" sent to ").append(s.hostPort).append(path).
                    append(", SID: ").append(s.sid).append("; answer: ").append(status).toString(), null);
            }
            int sp = status.indexOf(' ');
            if (status.startsWith("HTTP/") && sp > 0 && status.substring(sp + 1).startsWith("200")) {
                return true;
            }
            Logger.trace(2, "EventSender.java", 133, "EventSender", "send", new StringBuffer().
                append("The subscriber with SID: ").append(s.sid).append(" at ").append(s.hostPort).append(path).
                append(" refused the event: ").append(status).toString(), null);
        } catch (IOException ioe) {
            Logger.trace(2, "EventSender.java", 137, "EventSender", "send", new StringBuffer().
                append("The event cannot be sent to the subscriber with SID: ").append(s.sid).append(" at ").
                append(s.hostPort).append(path).toString(), ioe);
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException ioe) {
                    // ignored
                }
            }
        }
        return false;
    }

    /**
     * Reads one line (the status line), without the line end.
     */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        for (int c = is.read(); c != -1 && c != '\n' && line.size() < MAX_STATUS_LINE; c = is.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
