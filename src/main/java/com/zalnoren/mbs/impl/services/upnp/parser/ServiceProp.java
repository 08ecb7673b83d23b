package com.zalnoren.mbs.impl.services.upnp.parser;

import java.util.List;

public class ServiceProp {
        public String serviceType = null;
        public String id = null;
        public String scpdURL = null;
        /** control URL */
        public String cURL = null;
        /** event subscription URL */
        public String evURL = null;
        /** UDN of the device of the service */
        public String udn = null;
        public String version = null;

        public ActionProp[] actions = null;
        /** the state variables (SSVProp) */
        public List sst = null;
}
