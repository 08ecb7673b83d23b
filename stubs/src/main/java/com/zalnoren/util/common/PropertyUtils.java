// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.common;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Reads configuration properties: the framework property first (when a BundleContext is given),
 * else the System property. Missing or unparsable values give the default.
 */
public final class PropertyUtils {

  private PropertyUtils() {
  }

  /**
   * @param bc the context to read framework properties through; may be null
   * @param key the property name
   * @return the value, or null if it is not set
   */
  public static String getProperty(BundleContext bc, String key) {
    String value = bc != null ? bc.getProperty(key) : null;
    return value != null ? value : System.getProperty(key);
  }

  public static String getProperty(BundleContext bc, String key, String def) {
    String value = getProperty(bc, key);
    return value != null ? value : def;
  }

  /** @return the value parsed as by Integer.decode, or def */
  public static Integer getInteger(BundleContext bc, String key, int def) {
    String value = getProperty(bc, key);
    if (value != null) {
      try {
        return Integer.decode(value.trim());
      } catch (NumberFormatException e) {
      }
    }
    return Integer.valueOf(def);
  }

  /** @return the value parsed as by Long.decode, or def */
  public static Long getLong(BundleContext bc, String key, long def) {
    String value = getProperty(bc, key);
    if (value != null) {
      try {
        return Long.decode(value.trim());
      } catch (NumberFormatException e) {
      }
    }
    return Long.valueOf(def);
  }

  /** @return true only if the value is "true", ignoring case */
  public static boolean getBoolean(BundleContext bc, String key) {
    String value = getProperty(bc, key);
    return value != null && "true".equalsIgnoreCase(value.trim());
  }

  /**
   * @param bc unused; the table is global
   * @return the live System properties table
   */
  public static Hashtable getProperties(BundleContext bc) {
    return System.getProperties();
  }

  /** Removes a property from the System properties. */
  public static void removeProperty(String key) {
    System.getProperties().remove(key);
  }
}
