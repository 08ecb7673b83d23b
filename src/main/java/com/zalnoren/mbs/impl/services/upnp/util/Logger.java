/*
 * Routes the UPnP driver's log output to a Log built from the bundle context, and keeps a table of
 * named boolean debug switches that other classes register and later query by index. init reads
 * the starting values from the properties and writes any switch that the stored configuration
 * lacks into the configuration under PID. It then registers a ManagedService and MetaTypeProvider,
 * so configuration changes flow back through updated(), which rewrites the switches. The switch
 * arrays, dbgPropsCount, debugAll and bc are shared state changed under PROP_CHANGE_LOCK. After
 * free() the log is null and every logging call does nothing.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class Logger {
  
  /**
   * Configuration PID that holds the debug switches. The managed service is registered under it,
   * and it is also the metatype class ID.
   */
  private static final String PID = "mbs.upnp.managed.log";
  
  /**
   * Property name that init reads into debugDeviceErrors.
   */
  static final String DEBUG_DEVICE_ERRORS = "mbs.upnp.debug.device.errors".intern();
  /** debug properties*/
  static final String ENABLE_DEBUG = "mbs.upnp.debug.enable".intern();
  static final String ENABLE_DEBUG_DUMP = "mbs.upnp.debug.console".intern();
  
  /**
   * Each logging method reads this once into a local, so a concurrent free() cannot null it
   * between the check and the call.
   */
  private static volatile Log log;
  
  private static BundleContext bc;
  
  private static volatile ServiceRegistration msSr;
  
  private static ManagedService ms = new ManagedLogger();
  
  /**
   * Flag to show that log messages with debug level must be written. <code>
   * true</code> if such messages are to be written.  
   */
  public static boolean DEBUG = false;
  /**
   * Flag to show that log messages must be written on the console. <code>
   * true</code> if such messages are to be written.  
   */
  public static boolean onConsole = false; 
  public static boolean measurements = false;
  public static boolean debugDeviceErrors = false;  
  /** Debug properties */
  public static boolean[] dbgProps = new boolean[250];
  /** Debug properties */
  public static String[] dbgPropsNames = new String[250];
  /**
   * Number of used slots in dbgProps and dbgPropsNames; slot i of both arrays describes the same
   * switch. Both arrays have 250 slots, so at most 250 distinct names fit.
   */
  public static volatile int dbgPropsCount = 0;   
  
  /**
   * Set by init when ENABLE_DEBUG is true; switches that addDebugProperty adds afterwards start
   * enabled.
   */
  private static boolean debugAll = false; 
  static boolean showFullTrace = true; 
  /**
   * Guards the switch arrays, dbgPropsCount, debugAll and bc. addDebugProperty takes it again
   * while updated() already holds it, which Java's reentrant monitors allow.
   */
  static final Object PROP_CHANGE_LOCK = new Object(); 
  /**
   * Log level to indicate debug messages. Must be used as first argument to
   * the Logger trace() method. For example
   * 
   * <pre>
   * Logger.trace(Logger.TYPE_DEBUG, &quot;MyClass.java&quot;, 426, &quot;MyClass&quot;, &quot;parse&quot;, 
   *      &quot;the file was parsed&quot;);
   * </pre>
   */
  public static final int TYPE_DEBUG = 0;
  /**
   * Log level to indicate error messages. Must be used as first argument to
   * the Logger trace() method. For example
   * 
   * <pre>
   * Logger.trace(Logger.TYPE_ERROR, &quot;MyClass.java&quot;, 426, &quot;MyClass&quot;, &quot;parse&quot;,
   *      &quot;the file was not parsed&quot;);
   * </pre>
   */
  public static final int TYPE_ERROR = 1; 
  /**
   * Errors of this type are logged at debug level instead when debugDeviceErrors is set; see
   * error().
   */
  public static final int TYPE_DEBUG_ERROR = 4;
  /**
   * Log level to indicate warning messages. Must be used as first argument to
   * the Logger trace() method. For example
   * 
   * <pre>
   * Logger.trace(Logger.TYPE_WARNING, &quot;MyClass.java&quot;, 426, &quot;MyClass&quot;, &quot;parse&quot;, &quot;the file with size 0 was parsed&quot;);
   * </pre>
   */
  public static final int TYPE_WARNING = 2; 
  /**
   * Log level to indicate informative messages. Must be used as first argument to
   * the Logger trace() method. For example
   * 
   * <pre>
   * Logger.trace(Logger.TYPE_INFO, &quot;MyClass.java&quot;, 426, &quot;MyClass&quot;, &quot;parse&quot;, 
   *      &quot;processing possibly large file&quot;);
   * </pre>
   */
  public static final int TYPE_INFO = 3;
  
  /**
   * Initializes the log levels from the properties with known names.
   */
  public static void init(BundleContext bc) {
    // Either of the two properties turns measurements on.
    measurements= PropertiesAccess.getBoolean("mbs.measurements.full") ||
        PropertiesAccess.getBoolean("mbs.measurements.bundles");
    
    synchronized (PROP_CHANGE_LOCK) {
      Logger.bc = bc;
      log = new Log(bc);
      debugDeviceErrors = PropertiesAccess.getBoolean(DEBUG_DEVICE_ERRORS);
      
      // Slots 0 and 1 hold the two general switches, followed by a copy of every switch already
      // registered. For example, 3 registered switches give arrays of length 5.
      boolean[] allDebugPropValues = new boolean[2 + dbgPropsCount];
      String[] allDebugPropNames = new String[allDebugPropValues.length];
      
      allDebugPropNames[0] = ENABLE_DEBUG;
      // The registered switches are set to true before they are copied below, so with ENABLE_DEBUG
      // on, the configuration receives true for each of them.
      if (PropertiesAccess.getBoolean(ENABLE_DEBUG)) {     
        allDebugPropValues[0] = true;
        debugAll = true;
        for (int i = 0; i < dbgPropsCount; i++) {
          dbgProps[i] = true;
        }
      }
      
      allDebugPropNames[1] = ENABLE_DEBUG_DUMP;
      allDebugPropValues[1] = PropertiesAccess.getBoolean(ENABLE_DEBUG_DUMP);
      
      if (dbgPropsCount > 0) {
        System.arraycopy(dbgPropsNames, 0, allDebugPropNames, 2, dbgPropsCount);
        System.arraycopy(dbgProps, 0, allDebugPropValues, 2, dbgPropsCount);        
      }    
      // Only names missing from the stored configuration are written; values already stored are
      // kept.
      updateConfig(allDebugPropNames, allDebugPropValues, allDebugPropValues.length);      
    }     
    
    Hashtable props = new Hashtable(1, 1);
    props.put(Constants.SERVICE_PID, PID); 
    
    // Registering lets Configuration Admin deliver the stored configuration to updated(), whose
    // values then replace those read above.
    msSr = bc.registerService(new String[] {
        ManagedService.class.getName(), 
    MetaTypeProvider.class.getName()}, 
            ms, props);    
    
  }
  
  /**
   * Stores in the configuration the given debug properties that it does not hold yet.
   */
  private static void updateConfig(String[] debugPropNames, boolean[] debugPropValues, int count) {
    // Before init sets bc nothing is written. Switches registered earlier, for example from static
    // initializers, reach the configuration when init passes the whole list.
    if(bc != null) {    
      ServiceReference sr = bc.getServiceReference(ConfigurationAdmin.class.getName());
      if(sr != null) {
        ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(sr);

        if(cm != null) {
          try {
            // For a configuration that does not exist yet, getConfiguration creates an empty one
            // whose getProperties returns null, so a new table is filled instead.
            Configuration c = cm.getConfiguration(PID);
            Dictionary p = c.getProperties();

            if(p == null) {
              p = new Hashtable();
            }                    
            Object val;
            boolean hasnew = false;
            
            // Example: stored {a=true} with names a and b and values false and false adds only
            // b=false, so a stays true.
            for (int i = 0; i < count; i++) {
              val = p.get(debugPropNames[i]);

              if(val == null) {
                hasnew = true;
                p.put(debugPropNames[i], debugPropValues[i] ? Boolean.TRUE : Boolean.FALSE);
              }
            }

            // Updating only when something was added avoids a configuration event, and with it
            // another call to updated(), when nothing changed.
            if(hasnew) {
              c.update(p);
            }
          } catch(IOException ioe) {}
        }

        // Releases the service obtained above; an IOException from the configuration is caught
        // first, so this still runs.
        bc.ungetService(sr);
      }
    }     
  }
     
  /**
   * Unregisters the managed service and closes the log. Later logging calls do nothing because log
   * is null.
   */
  public static void free() {
    if(msSr != null) {
      msSr.unregister();
      msSr = null;
    }    
    
    if(log != null) {
      log.close();
      log = null;
    }
  }
  
  /**
   * Sets a flag to show that debug messages must be written.
   *
   * @param debug denotes the need to write debug messages
   */
  public static void setDebug(boolean debug) {
    DEBUG = debug;
    Log logLocal = log;
    // Turning debug off sets the level to its own current value, so it stays at whatever it was.
    if (null != logLocal) {
      // 4 is the debug level
      logLocal.setLogLevel(DEBUG ? 4 : logLocal.getLogLevel());    
    }
  }

  /**
   * Sets a flag to show that log messages must be written on the console.
   *
   * @param b denotes the need to write messages on the console
   */
  public static void onConsole(boolean b) {
    onConsole = b;
    Log logLocal = log;
    // As in setDebug, turning console output off leaves the print level unchanged.
    if (null != logLocal) {
      // 4 is the debug level
      logLocal.setPrintLevel(onConsole ? 4 : logLocal.getPrintLevel());    
    }
  }

  public static void trace(int type, String file, int line, String className,
      String method, String message) {
    trace(type, file, line, className, method, message, null);
  } 

  /**
   * Builds the entry as [file:line][className::method] - message, e.g.
   * [MyClass.java:426][MyClass::parse] - the file was parsed, and passes it on by type. A type
   * outside the five constants produces no output.
   */
  public static void trace(int type, String file, int line, String className,
      String method, String message, Throwable ex) {

    StringBuffer entry = new StringBuffer();    
    entry.append('[').append(file).append(':').append(line)
    .append("][").append(className).append("::").append(method).append("] - ").append(message);

    switch (type) {
    case TYPE_DEBUG:
      debug(entry.toString(), ex);
      break;
    case TYPE_ERROR:               
      error(entry.toString(), ex, false);      
      break;
    case TYPE_WARNING:
      warning(entry.toString(), ex);
      break;
    case TYPE_INFO:
      info(entry.toString());
      break;
    // Same as TYPE_ERROR, except that error() may log it at debug level.
    case TYPE_DEBUG_ERROR:
      error(entry.toString(), ex, true);
      break;
    }
  }  
  
  public static void measure(StringBuffer messageBuffer, long elapsedTimeMillis) {
    Log logLocal = log;
    if (null != logLocal) {
      // Appends to the caller's buffer, so a buffer holding "parse" with 12 ms becomes "parse took
      // 12ms". Nothing is appended when the log is closed.
      messageBuffer.append(" took ")
        .append(elapsedTimeMillis)
        .append("ms");
      logLocal.measure(messageBuffer.toString());
    }
  }
  
  public static void debug(String message, Throwable ex) {    
    Log logLocal = log;
    if (logLocal!= null) {    
      logLocal.debug(message, ex);    
    }    
  }

  public static void info(String message) {    
    Log logLocal = log;
    if (logLocal != null) {    
      logLocal.info(message);    
    }    
  }
  
  public static void warning(String message, Throwable ex) {    
    Log logLocal = log;
    if (logLocal != null) {    
      logLocal.warning(message, ex);    
    }    
  }
  
  public static void error(String message, Throwable error, boolean debugError) {    
    Log logLocal = log;
    if (logLocal != null) {
      // Only a debug error with debugDeviceErrors set goes to debug. Every other error, including
      // a debug error while the flag is off, is logged as an error.
      if (debugError && debugDeviceErrors) {
        logLocal.debug(message, error);
      } else {
        logLocal.error(message, error);
      }
    }    
  }
  
  /**
   * Registers a debug property, if not yet known.
   * 
   * @param prop the property name
   * @return the index of the property
   */
  public static int addDebugProperty(String prop) {
    synchronized (PROP_CHANGE_LOCK) {    
      // A name already registered returns its existing index and keeps its value, so repeated
      // calls from several classes share one switch.
      for (int i = 0; i < dbgPropsCount ; i++) {         
        if (prop.equals(dbgPropsNames[i])) {
          return i;
        }      
      }    
      
      // Example: with two switches registered, a new name takes slot 2 and 2 is returned.
      dbgProps[dbgPropsCount] = PropertiesAccess.getBoolean(prop);
      if (debugAll) {
        dbgProps[dbgPropsCount] = true;
      }
      dbgPropsNames[dbgPropsCount] = prop;
      dbgPropsCount++;
      
      // Passes the whole list, but updateConfig writes only the names the configuration lacks.
      updateConfig(dbgPropsNames, dbgProps, dbgPropsCount);
      
      return dbgPropsCount - 1;
    }
  }
  
  public static void importDebugProperties() {
    synchronized (PROP_CHANGE_LOCK) {
      if (dbgProps != null) {
        for (int i = 0; i < dbgPropsNames.length; i++) {          
          dbgProps[i] = PropertiesAccess.getBoolean(dbgPropsNames[i]);          
        }
      }
    }
  }
  
  /**
   * Callers pass an index returned by addDebugProperty.
   */
  static boolean isEnabled(int index) {
    return dbgProps[index];
  }
  
  /**
   * Dictionaries are rendered through this method for each key and value, and arrays element by
   * element. Anything else, null included, goes through String.valueOf, so null becomes "null".
   */
  public static String toString(Object obj) {
    if (obj instanceof Dictionary) {
      return toString((Dictionary) obj);
    }

    if (obj != null && obj.getClass().isArray()) {
      return getArrayString(obj);
    }

    return String.valueOf(obj);
  }

  private static String toString(Dictionary dict) {
    // The only caller is toString(Object), where instanceof is false for null, so this branch is
    // not reached from there.
    if (null == dict) {
      return "null dictionary";
    }

    if (dict.isEmpty()) {
      return "{}";
    }

    StringBuffer result = new StringBuffer();
    result.append('{');

    Enumeration dictKeys = dict.keys();
    Object currentKey;
    Object currentValue;

    // The dictionary is non-empty here, so the first nextElement call finds an element. The loop
    // ends after the last pair, giving e.g. {a=1, b=[x, y]}.
    do {
      currentKey = dictKeys.nextElement();

      // A dictionary that contains itself as a key or value prints "this dictionary" instead of
      // recursing without end.
      result.append((currentKey != dict) ? toString(currentKey) : "this dictionary");
      result.append('=');

      currentValue = dict.get(currentKey);

      result.append((currentValue != dict) ? toString(currentValue) : "this dictionary");

      if (dictKeys.hasMoreElements()) {
        result.append(", ");
      } else {
        break;
      }
    } while (true);

    result.append('}');
    return result.toString();
  }

  private static String getArrayString(Object arr) {
    if (null == arr) {
      return "null array";
    }

    // -1 for an empty array.
    final int lastArrayIndex = Array.getLength(arr) - 1;

    if (-1 == lastArrayIndex) {
      return "[]";
    }

    StringBuffer result = new StringBuffer();
    result.append('[');

    for (int i = 0; i <= lastArrayIndex; i++) {
      // Elements are appended as objects: primitives come back boxed, and nested arrays are not
      // expanded.
      result.append(Array.get(arr, i));
      
      if (i < lastArrayIndex) {
        result.append(", ");
      }
    }
    result.append(']');
    
    return result.toString();
  }
  
  /** Managed service and metatype provider for the debug properties. */
  static class ManagedLogger implements ManagedService, MetaTypeProvider {
            
     /**
      * Describes the PID's configuration as one boolean attribute per registered switch plus the
      * two general switches, built fresh on each request from the shared arrays.
      */
     static class ObjectClassDef implements ObjectClassDefinition {
       
       /**
        * Single-valued boolean attribute with default false, whose name and ID are read from
        * dbgPropsNames at its index each time they are asked for. validate returns an empty
        * string, which metatype treats as valid.
        */
       private static class AttrDef implements AttributeDefinition {
         
         private final int index;
         
         protected AttrDef() {
           index = 0;
         }
         
         AttrDef(int index) {
           this.index = index;
         }
         
         public String getName() {
           return dbgPropsNames[index];
         }
         
         public String getID() {
           return dbgPropsNames[index];
         }

         public String getDescription() {
           return null;
         }

         public int getCardinality() {
           return 0;
         }

         public int getType() {
           return BOOLEAN;
         }

         public String[] getOptionValues() {
           return null;
         }

         public String[] getOptionLabels() {
           return null;
         }

         public String validate(String value) {
           return "";
         }
         
         public String[] getDefaultValue() {
           return new String[] {"false"};
         }
         
     }
     
     /**
      * Attribute with its own id, name and description, used for the two general switches. It
      * inherits the boolean type and the false default; the index 0 set by the no-argument
      * constructor is never read, because both getters that use the index are overridden.
      */
     private static class AttrDefEx extends AttrDef { 
       public String id;
       private String desc;
       private String name;
       
       public AttrDefEx(String id, String desc, String name) {
         this.id = id;
         this.desc = desc;
         this.name = name;
       }
       
       public String getName() {
         return name;
       }
       
       public String getID() {
         return id;
       }

       public String getDescription() {
         return desc;
       }
       
     }
     
     public String getName() {
       return "UPnP Driver Managed Log Configuration";
     }
     public String getID() {
       return PID;
     }

     public String getDescription() {
       return null;
     }

     /**
      * Holding the lock keeps the count and names from changing while the array is built.
      */
     public AttributeDefinition[] getAttributeDefinitions(int filter) {
       AttributeDefinition[] defs = null;
       synchronized(PROP_CHANGE_LOCK) {
         defs = new AttributeDefinition[dbgPropsCount + 2];         
         for(int i = 0; i < dbgPropsCount; i++) {
          defs[i] = new AttrDef(i);
         }
 
         // Example: with switches mbs.upnp.debug.a and mbs.upnp.debug.b, the array is [a, b, "1",
         // "2"] before sorting.
         defs[defs.length - 2] = new AttrDefEx(
             "1", "Enables the debugging. To enable debug at all you need to have this and one or more of the others set to true", 
             "Enable UPnP driver debug.");
         defs[defs.length - 1] = new AttrDefEx(
             "2", "Print all debug.", "Enable UPnP driver debug to be printed in the console");
         // the temporary ids "1" and "2" sort the two general entries first
         Arrays.sort(defs, new Comparator() {
          public int compare(Object o1, Object o2) {
            AttributeDefinition a1 = (AttributeDefinition) o1,
            a2 = (AttributeDefinition) o2;
            // String order puts digits before letters, so "1" and "2" come first as long as no
            // registered name sorts before them.
            return a1.getID().compareTo(a2.getID());
          }          
         });
         
         ((AttrDefEx) defs[0]).id = ENABLE_DEBUG;
         ((AttrDefEx) defs[1]).id = ENABLE_DEBUG_DUMP;
       }
       
       return defs;
     }

     public InputStream getIcon(int size) throws IOException {
       return null;
     }
     
   }
         
   /**
    * Returns a new definition only for PID; any other id gets null.
    */
   public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
     if(PID.equals(id)) {
       return new ObjectClassDef();
     }
    
     return null;  
   }
  
   /**
    * null means no localized variants are offered.
    */
   public String[] getLocales() {
     return null;
   }

   /**
    * Configuration Admin calls this with the stored properties, or with null when there is no
    * configuration.
    */
   public void updated(Dictionary properties) throws ConfigurationException {
     synchronized(PROP_CHANGE_LOCK) {        

       // null clears every switch name and value, leaves no registered names, and turns off debug
       // and console output.
       if (null == properties) {
         for(int i = 0; i < dbgPropsCount; i++) {
           dbgProps[i] = false;
           dbgPropsNames[i] = null;           
         }
         
         dbgPropsCount = 0;         
         setDebug(false);
         onConsole(false);
             
         return;
       }
       
       Enumeration en = properties.keys();
       while (en.hasMoreElements()) {
         String key = en.nextElement().toString();
         
         if(key.equals(Constants.SERVICE_PID)) {
           continue;
         }
         
         boolean found = false;
         
         for(int i = 0; i < dbgPropsCount; i++) {            
           if(key.equals(dbgPropsNames[i])) {
             // A value counts as true when its text is "true" in any case, so both Boolean.TRUE
             // and "TRUE" enable the switch; anything else, including "yes", disables it.
             dbgProps[i] = properties.get(key).toString()
               .toLowerCase().equals("true");
             found = true;
             break;
           }
         }
         
         if(!found) {
           // The two general switches are not in the table, so they always reach this point.
           // intern() makes the identity comparison with the interned constants hold for equal
           // strings.
           if (key.intern() == ENABLE_DEBUG) {             
             Logger.setDebug(
                 properties.get(key).toString().toLowerCase().equals("true"));
             continue;
           }
           if (key.intern() == ENABLE_DEBUG_DUMP) {             
             Logger.onConsole(
                 properties.get(key).toString().toLowerCase().equals("true"));
             continue;
           }
           
           // Any other unknown key, for example a switch whose class has not registered yet, is
           // added so it already has an index when that class asks for it. The stored value then
           // replaces the one read from the properties.
           int index = addDebugProperty(key);
           dbgProps[index] = properties.get(key).toString()
             .toLowerCase().equals("true");
         }
       }
     }
   }
     
  }
  
}
