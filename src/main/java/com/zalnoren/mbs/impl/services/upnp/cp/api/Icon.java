/*
 * Exposes one device icon's metadata and fetches its image over HTTP GET through the device's
 * network interface. destroy clears the URL and interface, after which getSize and getInputStream
 * throw IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.IconProp;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

import org.osgi.service.upnp.UPnPIcon;

public class Icon implements UPnPIcon{
  private String mime;
  private InetAddress iface=null;
  private int w;
  private int h;
  private int d;
  private String url;
  private String locale;

  public String getMimeType(){
    return mime;
  }

  public int getWidth(){
    return w;
  }
  
  public int getHeight(){
    return h;
  }

  public int getDepth(){
    return d;
  }
  
  /**
   * The byte size is not known here, so a live icon reports -1.
   */
  public int getSize(){
    if(null == url){
      throw new IllegalStateException("The UPnP icon belongs to a removed UPnP device.");
    }
    return -1;
  }

  public InputStream getInputStream() throws IOException{
    // Both fields are read once so a concurrent destroy cannot clear them between the null check
    // and their use.
    String urlLocal = url; //thread safe
    InetAddress ifaceLocal = iface;
    if(null != urlLocal && null != ifaceLocal){
      URL url = new URL(urlLocal);
      int port = url.getPort();
      // A URL without an explicit port uses the HTTP default, 80.
      port = port == -1 ? 80 : port;
      
      // The stored locale is passed with the request; setLocale changes it for later fetches.
      final HttpSession hr = HttpClient.httpGet(ifaceLocal, url.getHost(), port, url.getFile(),  locale);
      //the stream keeps the session: an unreachable session is finalized and closes the socket
      return new FilterInputStream(hr.getInputStream()) {
        // Closing the returned stream closes the whole HTTP session and its socket, not just the
        // wrapped stream.
        public void close() { hr.close(); }
      };
    }else{
      throw new IllegalStateException("The UPnP icon belongs to a removed UPnP device.");
    }
  }
  
  void destroy(){
    url = null;
    iface = null;
  }

  void setLocale(String l){
    locale = l;
  }

  public Icon(InetAddress iface, IconProp ip, String locale){
    this.iface = iface;
    w = ip.width;
    h = ip.height;
    d = ip.depth;
    // A missing URL is stored as an empty string, so url is null only after destroy.
    url = null == ip.url? "":ip.url;
    mime = ip.type;
    this.locale = locale;
  }
}//class Icon
