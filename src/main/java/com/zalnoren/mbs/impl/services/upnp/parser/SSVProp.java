package com.zalnoren.mbs.impl.services.upnp.parser;

import java.util.List;

public class SSVProp {
        public String name = null;
        /** the UPnP data type, as it stands in the SCPD */
        public String upnptype = null;
        public Object defaultValue = null;
        /** the type, as Shared.determineType gives it */
        public int type;
        /** the default value, parsed */
        public Object currentValue = null;

        public boolean genEvents = true;
        public boolean ranged = false;
        public boolean restricted = false;

        /** the allowed values (String) */
        public List values = null;

        public String xmin = null;
        public String xmax = null;
        public String xstep = null;
        public Number min = null;
        public Number max = null;
        public Number step = null;
}
