/*
 * Parses an incoming event notification, finds the subscription manager registered for its SID,
 * and writes the HTTP answer on the same session. XMLMill fills a table from the message body, and
 * the SID, after a "uuid:" prefix is stripped, keys Statics.sidSubMan. The NT, NTS and SEQ headers
 * are checked before the event and sequence number go to SubMan.processRequest, whose result
 * chooses the reply: 200 OK, 200 OK followed by a new subscription, or an error. Because
 * parseRequest is synchronized, the timed wait while a subscription is still in progress releases
 * this object's monitor, so other notifications can be parsed meanwhile.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.mbs.impl.services.upnp.util.http.UPnPHttpCommandHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Handles the event notification messages received for the subscriptions.<br>
 * <ul>
 *  <li>
 * Packet is valid if the message has:
 *  <ul>
 *   <li>
 * NT header</li><li>
 * NTS header</li><li>
 * and SID header, with NT and NTS filled with upnp:event and upnp:propchange.
 *   </li>
 *  </ul>
 *  </li>
 * </ul>
 */
public class NotifyReader implements UPnPHttpCommandHandler {
	private final static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.NotifyReader");

	/**
	 * Parses a received event notification and answers the sender.
	 *
	 * @param session the session of the received notification
	 */	
	public synchronized void parseRequest(HttpSession session) {
		if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
			Logger.trace(0, "NotifyReader.java", 30, "NotifyReader", "parseRequest", "Event received \r\n" + session.toString(), null);
		}
		Hashtable event;

		try {
			event = new Hashtable(1);
			// A negative parse result or any exception drops the notification without writing any
			// answer.
			if (XMLMill.parseEvent(session, event) < 0) {
				if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
					Logger.trace(0, "NotifyReader.java", 35, "NotifyReader", "parseRequest", "XMLMill.parseEvent(session, \"utf-8\", event) returned < 0", null);
				}
				return;
			}
		} catch (Exception ioe) {
			if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
				Logger.trace(0, "NotifyReader.java", 40, "NotifyReader", "parseRequest", "UNKNOWN ERROR wile receiving event!", ioe);
			}
			return;
		}

		// If the event table is empty or Statics.ssdp is null, the method also returns without
		// writing a response.
		if (event.size() > 0) {
			String sid = (String) session.getHeaders().get("SID");
			String nt = (String) session.getHeaders().get("NT");
			String nts = (String) session.getHeaders().get("NTS");
			sid = sid == null ? "" : sid;
			// For example, "uuid:abc" becomes "abc", the form used as the key in sidSubMan.
			if (sid.startsWith("uuid:")) {
				sid = sid.substring("uuid:".length());
			}
			SubMan sm = null;

			if (Statics.ssdp != null) {
				int eventHoldTime = 0;
				final int SLEEP_TIME = 500;
				final int MAX_WAIT = 20 * 2;

				// Waits only while SubMan.subsInProgress is above zero, for at most MAX_WAIT = 40
				// rounds of SLEEP_TIME = 500 ms, which is about 20 seconds. This allows for a
				// SubMan that has not yet been stored under its SID.
				while ((sm == null) && (eventHoldTime < (MAX_WAIT))) {
					synchronized (Statics.sidSubMan) {
						sm = (SubMan) Statics.sidSubMan.get(sid);
					}
					//if there is a subscription in progress, suppose that the SubMan has not been
					//registered in the sidSubMan yet.
					if ((sm == null) && (SubMan.subsInProgress > 0) && (eventHoldTime < (MAX_WAIT))) {
						eventHoldTime++; //the number of waits done so far.
						try {
							wait(SLEEP_TIME); //just wait, the other notifications go on meanwhile.
						} catch (Exception exception) {
						}
					} else {
						break;
					}
				}

				// An empty SID skips all checks and ends with 412.
				boolean cancel = (sid.length() == 0);
				//true answers 412 Precondition Failed, false answers 400 Bad Request
				boolean processOK = true;

				while ((!cancel) && (sm != null)) {
					// A missing or empty NT or NTS header is the only case answered with 400 Bad
					// Request.
					if ((nt == null) || (nts == null) || (nt.length() == 0) || (nts.length() == 0)) {
						if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
							Logger.trace(0, "NotifyReader.java", 103, "NotifyReader", "parseRequest", "Invalid event headers" + session, null);
						}
						cancel = true;
						sm = null;
						processOK = false;
						break;

					} else if (!nt.trim().toUpperCase().equals("UPNP:EVENT") || !nts.trim().toUpperCase().equals("UPNP:PROPCHANGE")) {
						if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
							Logger.trace(0, "NotifyReader.java", 110, "NotifyReader", "parseRequest", "Invalid event headers" + session, null);
						}

						cancel = true;
						sm = null;
						processOK = true;
						break;
					}

					if (!cancel && sm != null) {
						long seq = -1;
						try {
							// A missing or non-numeric SEQ throws and is answered with 412. A
							// negative SEQ is also answered with 412, in the else branch below.
							seq = Long.parseLong((String) session.getHeaders().get("SEQ"));
						} catch (Exception ee) {
							if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
								Logger.trace(0, "NotifyReader.java", 122, "NotifyReader", "parseRequest", "invalid sequence number " + session.getHeaders().get("SEQ"), ee);
							}
							cancel = true;
							processOK = true;
							break;
						}
						if (seq > -1) {
							int smResult = SubMan.SUBMAN_ERROR;
							// Holding the SubMan's lock means processRequest calls on the same
							// subscription never overlap.
							synchronized (sm) {
								smResult = sm.processRequest(event, seq);
							}

							if (smResult == SubMan.SUBMAN_ERROR) {
								cancel = true;
								processOK = true;
								break;

							} else if (smResult == SubMan.SUBMAN_OK) {
								OutputStream os;
								try {
									os = session.getOutputStream();
									os.write(UPnPConstants.BA_HTTP_11_OK_RN_RN);

								} catch (IOException ioe) {
									if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
										Logger.trace(0, "NotifyReader.java", 139, "NotifyReader", "parseRequest", "Cannot sent HTTP/1.1 200 OK for the processed request.", ioe);
									}
								}

								return;

							} else if (smResult == SubMan.SUBMAN_RESUBSCRIBE) {
								OutputStream os;
								try {
									os = session.getOutputStream();
									os.write(UPnPConstants.BA_HTTP_11_OK_RN_RN);

								} catch (IOException ioe) {
									if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
										Logger.trace(0, "NotifyReader.java", 154, "NotifyReader", "parseRequest", "Cannot sent the confirmation for the renewing the subscription.", ioe);
									}
								}

								// The 200 OK has already been written when subscribeAgain runs. If
								// subscribeAgain fails, the failure is only traced and is not
								// passed to the sender.
								try {
									sm.subscribeAgain();
								} catch (Exception e) {
									Logger.trace(1, "NotifyReader.java", 160, "NotifyReader", "parseRequest", "Unable to renew an invalidated subscription", e);
								}

								return;
							}

						} else {
							cancel = true;
							processOK = true;
							break;
						}//(seq > -1)
					}//(!cancel)
				}//while ((!cancel) && (sm != null))

				// This point is reached when no SubMan was found or a check cancelled processing.
				// An unknown SID leaves processOK true, so the sender gets 412 Precondition
				// Failed.
				OutputStream os;
				try {
					os = session.getOutputStream();
					os.write(processOK ? UPnPConstants.BA_ERROR_412 : UPnPConstants.BA_ERROR_400);
				} catch (Exception ioe) {
					if (Logger.DEBUG && Logger.dbgProps[debugIndex]) {
						Logger.trace(0, "NotifyReader.java", 98, "NotifyReader", "parseRequest", "An error while sending the error code.", ioe);
					}
				}
				return;
			}//(Statics.ssdp != null)
		}//(event.size() > 0)
	}//parseRequest
}
