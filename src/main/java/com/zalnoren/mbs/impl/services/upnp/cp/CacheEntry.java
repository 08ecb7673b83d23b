package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;

/**
 * Cache record for one device or service, and a node in Cache's expiration list. Equality and hash
 * code depend only on the key: the UDN for devices, parent UDN + UDN_ID_SEPARATOR + service id for
 * services.
 */
public class CacheEntry 
{
  private UPnPDeviceImpl device;
  private UPnPServiceImpl service;
  private int hash;
  /**
   * An absolute tick, not a duration.
   */
  private long timeOut;   // this is used when we search which device is on topmost position in the exp. list

  private long addTime;   // the time when this entry was added / updated in the cache
   
  private boolean isDev;
  private Object hashK;
  private Object iface = null;
  /**
   * next and priv are maintained only by Cache under its rootLock; both are null when the entry is
   * not linked.
   */
  public CacheEntry next;
  public CacheEntry priv;

  /**
   * Creates a new CacheEntry object. 
   * The first param could be UPnPDeviceImpl or UPnPServiceImpl,
   * the second parameter is the expiration time and the third one is the
   * time when this entry is added / updated in the cache  
   */

  public CacheEntry(Object entry, long expTime, long addTime, Object iface) 
  {
  	  // Any entry type other than device or service throws IllegalArgumentException.
  	  isDev = entry instanceof UPnPDeviceImpl ;
  	  
  	  if(isDev) {
  	      device = (UPnPDeviceImpl)entry;
  	      hashK = device.getUDN();
  	  } else if(entry instanceof UPnPServiceImpl) {
  	      service = (UPnPServiceImpl)entry;
  	      hashK = service.getParentDevice().getUDN() + Cache.UDN_ID_SEPARATOR + service.getId() ;
  	  } else
  	      throw new IllegalArgumentException();
  	      
  	  this.iface = iface;
  	  this.addTime = addTime;
  	  this.timeOut = expTime;
  	  // The hash is computed once; the key never changes after construction.
  	  this.hash = hashK.hashCode();
  }


  public Object getNetwrokInterface()
  {
  	return iface;
  }
    
  
  /**
   * gets the service 
   */
  public UPnPServiceImpl getService() 
  {
  	return service;
  }


  /**
   * gets the device 
   */
  public UPnPDeviceImpl  getDevice() 
  {
  	return device;
  }


  /**
   * gets the Expiration Time
   */
  public long getExpTime() 
  {
  	return timeOut;
  }

  /**
   * gets the time when this entry is added to the cache
   */
  public long getAddTime() 
  {
  	return addTime;
  }
  
  /**
   * sets the time when this entry is added to the cache
   */
  public void setAddTime(long addTime) 
  {
  	this.addTime = addTime;
  }

  /**
   * is it a device entry ?
   */
  public boolean isDevice() {
  	return isDev;
  }


  /**
   * hash code 
   */
  
  public int hashCode() {
  	return hash;
  }
  
  /**
   * give us the hash key 
   */
  public Object hashKey() {
  	return hashK;
  }


  /**
   * Copies the content of e into this entry's device or service; the kinds must match, otherwise
   * IllegalArgumentException. Times are not copied.
   */
  public void assign(CacheEntry e) 
  {
  	if(isDev && e.isDev) {		
  		device.assign(e.device);
  	}
    else if(isDev || e.isDev) {
        throw new IllegalArgumentException
        		  ( 
        		     "Imposible assignment!!!\r\n"
        		     + e
        		     + "\r\n" 
        		     + this 
        		     + "\r\n"
        		  );
    }
  	else {
  		service.assign(e.service);
  	}    
  }
  
  
  public boolean equals(Object o) 
  {
  	if(o == this) return true;
	    
	if(o!= null && o instanceof CacheEntry) {
	    final CacheEntry e = (CacheEntry)o;
	    // Entries compare by key alone, consistent with hashCode.
	    return hashK.equals(e.hashK);
	}
  return false;
  } 
  


  public void setExpTime(long expTime) 
  {
  	this.timeOut = expTime;
  } 
}
