/*
 * Static entry points that take an HttpSession from a shared pool, start it on an outgoing GET or
 * on an incoming socket, and hand it to the caller. Each call passes the pool to the session as
 * well. USER_AGENT is built once, from os.name and os.version.
 */
package com.zalnoren.mbs.impl.services.upnp.util.http;

import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class HttpClient {
	private static ObjectPool resps = new ObjectPool(new HttpSession(), 4, 2, 4);
	public static final String USER_AGENT;
	
	static {
		String os = System.getProperty("os.name");
		String osv = System.getProperty("os.version");
		// Either system property may be missing, so fixed text stands in for a null value.
		os = os != null ? os : "Unknown OS name";
		osv = osv != null ? osv : "Unknown OS version";
		
		// osname/osv UPnP/1.0 framework/version driver/version
		USER_AGENT = new StringBuffer()
		.append("User-Agent: ").append(os).append("/").append(osv)
		.append(" UPnP/1.0 Acme Platform/7.3 UPnPDriver/8.6.0\r\n").toString();
	}
	
	public static HttpSession httpGet(
            InetAddress iface,
            String addr,
            int port, 
            String uri,
            String locale)
			throws IOException {		
		
		// The session comes from the pool, not from a constructor; the pool is passed along with
		// the request.
		HttpSession hr = (HttpSession)resps.getObject();			
		hr.httpGet(iface, addr, port, uri, locale, resps);				
		return hr;
	}
	
	public static HttpSession parse(Socket sock, byte[] request, byte[] body)
	throws IOException {
		HttpSession hr = (HttpSession)resps.getObject();	
		hr.httpMethod(sock, request, body, resps);			
		return hr;
	}	

	public static HttpSession parse(Socket sock) throws IOException {
		HttpSession hr = (HttpSession)resps.getObject();			
		hr.httpMethod(sock, resps);			
		return hr;
	}
}
