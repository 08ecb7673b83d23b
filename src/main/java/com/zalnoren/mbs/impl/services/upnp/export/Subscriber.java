package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;

import java.net.InetAddress;

/**
 * A GENA event subscriber of an exported service. The subscribers of one service form a singly linked list
 * (<code>next</code>) whose head is kept by the EventManager.
 * <p>
 * Every event handed to an EventSender gets the next SEQ number of the subscriber (0 for the initial event).
 * The EventManager takes the number and dispatches the sender between <code>lock()</code> and
 * <code>unlock()</code>, and the senders put the events on the wire in SEQ order
 * (<code>waitTurn()</code>/<code>endTurn()</code>), as the control point rejects an unexpected SEQ.
 *
 * @see EventManager
 * @see EventSender
 */
class Subscriber {

    /** The largest SEQ value; the next one is 1 (0 is only for the initial event). */
    private static final long MAX_SEQ = 4294967295L;

    /** How long a sender waits for the events before its own, in ms. */
    private static final long TURN_TIMEOUT = 30000;

    /** The next subscriber of the same service. */
    Subscriber next;
    /** The subscription ID, without "uuid:". */
    String sid;
    /** The callback URL, then only its path (file part). */
    String callBack;
    /** The service subscribed to. */
    ExportedService service;
    /** The local interface the subscription came in on. */
    InetAddress iface;
    /** The expiry time (Time.getTick() base, ms). */
    long timeOut;
    /** The callback host. */
    String host;
    /** The callback port, -1 if the URL has none. */
    int port;
    /** "host:port" for the HOST header. */
    String hostPort;
    /** Failed deliveries in a row. */
    int errors;

    /** The SEQ of the next event handed to a sender. */
    private long seq;
    /** The SEQ of the next event allowed on the wire. */
    private long turn;
    private boolean locked;
    private final Object seqLock = new Object();
    private final Object turnLock = new Object();

    /**
     * Waits until no one else holds this subscriber's SEQ lock and takes it.
     */
    void lock() {
        synchronized (seqLock) {
            // Interrupts are ignored, so lock() returns only once it holds the lock.
            while (locked) {
                try {
                    seqLock.wait();
                } catch (InterruptedException ie) {
                    // ignored
                }
            }
            locked = true;
        }
    }

    /**
     * Releases the SEQ lock.
     */
    void unlock() {
        synchronized (seqLock) {
            locked = false;
            seqLock.notifyAll();
        }
    }

    /**
     * Returns the SEQ for the next event and advances the counter. Called under <code>lock()</code>.
     */
    long nextSeq() {
        synchronized (seqLock) {
            long result = seq;
            seq = next(seq);
            return result;
        }
    }

    /**
     * Waits until all the events before the one with the given SEQ have been sent, or the wait times out.
     *
     * @return true if it is the event's turn, false if the wait timed out
     */
    boolean waitTurn(long sq) {
        // The deadline is fixed before turnLock is entered, so the time spent waiting for the
        // monitor counts toward the timeout.
        long end = System.currentTimeMillis() + TURN_TIMEOUT;
        synchronized (turnLock) {
            long left;
            while (turn != sq) {
                // wait may return early or spuriously. The time left is recomputed on each pass,
                // so the total never goes past TURN_TIMEOUT.
                if ((left = end - System.currentTimeMillis()) <= 0) {
                    return false;
                }
                try {
                    turnLock.wait(left);
                } catch (InterruptedException ie) {
                    // ignored
                }
            }
            return true;
        }
    }

    /**
     * Marks the event with the given SEQ as sent and lets the next one go. No sender moves the turn back:
     * neither one that got its turn but was overtaken meanwhile (its wait timed out elsewhere), nor one
     * whose own wait timed out after a later sender had already moved the turn past it.
     */
    void endTurn(long sq, boolean inTurn) {
        synchronized (turnLock) {
            long ahead = sq - turn;
            // Distance from turn forward to sq in the 1..MAX_SEQ cycle. Example: turn 4294967294
            // and sq 2 give ahead -4294967292, plus MAX_SEQ gives 3 (…294, …295, 1, 2). Under half
            // a cycle means sq is ahead, so a timed-out sender moves the turn past itself. A
            // sender that is behind leaves the turn alone.
            if (turn == sq || (!inTurn && (ahead > 0 ? ahead : ahead + MAX_SEQ) < MAX_SEQ / 2)) {
                turn = next(sq);
            }
            // Waiters check again whether it is their turn, even when the turn did not move.
            turnLock.notifyAll();
        }
    }

    private static long next(long sq) {
        // Example: next(4294967295) is 1, so 0 is never given out again after the initial event.
        return sq >= MAX_SEQ ? 1 : sq + 1;
    }
}
