package com.zalnoren.mbs.impl.services.upnp.cp.api;

import java.util.Vector;

import org.osgi.service.upnp.UPnPEventListener;

/**
 * Holds a UPnPEventListener service and the services (UPnPServiceImpl) it
 * listens to.
 */
public class ListenerWrapper {
	public UPnPEventListener listener;
	public Integer id;
	public Vector sources = new Vector();
}
