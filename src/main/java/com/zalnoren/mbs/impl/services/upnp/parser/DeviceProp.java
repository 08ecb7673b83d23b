package com.zalnoren.mbs.impl.services.upnp.parser;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;

/**
 * Plain holder for the fields of one parsed device description; all fields are public and set
 * directly by the parser.
 */
public class DeviceProp {
    
        /**
         * Shared zero-length arrays, so icons and embedded are never null by default; assign a new
         * array rather than writing into them.
         */
        private static final DeviceProp[] EMPTY_ARRAY_DEV_PROP = new DeviceProp[0];
        private static final IconProp[] EMPTY_ARRAY_ICON_PROP = new IconProp[0];
        
        public String udn = null;
        public String friendly = null;
        public String man = null;
        public String manURL = null;
        public String modelName = null;
        public String modelDes = null;
        public String modelNumber = null;
        public String modelURL = null;
        public String pURL = ""; // no URL presentation for this device
        
        public String serialNum = null;
        public String upc = null;
        public String deviceType = null;
        public String urlBase = null;
        
        public boolean isRoot = false;
        
        public IconProp[] icons = EMPTY_ARRAY_ICON_PROP;
        
        public DeviceProp[] embedded = EMPTY_ARRAY_DEV_PROP;
        
        /**
         * Unlike icons and embedded, services starts as null, so readers must check for null
         * before iterating.
         */
        public ServiceProp[] services = null;

        /**
         * version parameter
         */
        public String version;
        /**
         * Locale parameter
         */
        public String locale;
        /**
         * url of the device description
         */
        public String dcpdUrl;
        
        /** Specifies the parentUDN associated with the current device   */
        public String parentUDN;

        /**
         * Interface associated with this device
         */
        public InetAddress iface = null;
        
        /**
         * Holds all preGeneratedProperties of this device
         */
        public Hashtable preGenProps;
        
        /** 
         * Value of the DLNA X_DLNADOC element
         */
        public String xDlnadoc;
        
        /**
         * The IP address of this device
         */
        public String deviceIP = null;
        
        /**
         * The port of this device
         */
        public int devicePort = -1;
        
        /** MBS extension properties for this device. */
        public Map mbsExtProps;
}
