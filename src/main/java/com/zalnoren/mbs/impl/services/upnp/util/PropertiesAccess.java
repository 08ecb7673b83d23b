/*
 * Reads configuration values through PropertyUtils with the stored bundle context when that class
 * can be loaded, and from the Java system properties otherwise. Each getter picks its source by
 * the osgiProps flag.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.common.PropertyUtils;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Reads properties through PropertyUtils when available, otherwise from the system properties.
 */
public class PropertiesAccess {
  
  private static boolean osgiProps = false;
  private static BundleContext bc = null;
  
  static {
    // Probing when the class loads lets the getters use PropertyUtils even before init, with bc
    // still null.
    try {
      Class.forName("com.zalnoren.util.common.PropertyUtils");
      osgiProps = true;
    } catch(Throwable x) {
    }
  }
  
  /**
   * Repeats the probe and stores the context; if the class cannot be loaded, later calls fall back
   * to system properties.
   */
  public static final void init(BundleContext aBc) {
    try {
      Class.forName("com.zalnoren.util.common.PropertyUtils");
      osgiProps = true;
      bc = aBc;
    } catch(Throwable x) {
      osgiProps = false;
    }    
  }
  
  public static final Integer getInteger(String property, int defVal) {
    Integer result = null;
    if(osgiProps) {
      result = PropertyUtils.getInteger(bc, property, defVal);
    } else {
      result = Integer.getInteger(property, defVal);
    }    
    return result;
  }
  
  public static final Hashtable getProperties() {
    Hashtable result = null;
    if(osgiProps) {
      result = PropertyUtils.getProperties(bc);
    } else {
      // Properties extends Hashtable, so the system table is returned as is.
      result = System.getProperties();
    }
    return result;
  }
  
  public static final void removeProperty(String prop) {
    if(osgiProps) {
      PropertyUtils.removeProperty(prop);
    } else {
      System.getProperties().remove(prop);
    }
  }
  
  /**
   * Without PropertyUtils, Boolean.getBoolean is true only for a system property whose value
   * equals "true", ignoring case.
   */
  public static final boolean getBoolean(String prop) {
    boolean result = false;
    if (osgiProps) {
      result = PropertyUtils.getBoolean(bc, prop);
    } else {
      result = Boolean.getBoolean(prop);
    }    
    return result;
  }
  
  public static final Long getLong(String property, long defVal) {
    Long result = null;

    if(osgiProps) {
      result = PropertyUtils.getLong(bc, property, defVal);
    } else {
      result = Long.getLong(property, defVal);
    }
    
    return result;
  }
  
  public static final String getProperty(String property, String defVal) {
    Object result = null;
    if(osgiProps) {
      result = PropertyUtils.getProperty(bc, property, defVal);
    } else {      
      result = System.getProperty(property, defVal);
    }
    
    // A non-null result is turned into text with toString; null stays null.
    return result != null ? result.toString() : null;
  }  
  
  public static final String getProperty(String property) {
    String result = null;

    if(osgiProps) {
      result = PropertyUtils.getProperty(bc, property);
    } else {
      result = System.getProperty(property);
    }

    return result;
  }

}
