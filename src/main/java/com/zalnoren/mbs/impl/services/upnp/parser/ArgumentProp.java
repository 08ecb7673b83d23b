/*
 * Public fields describing one action argument: its name, direction, related state variable and
 * retval flag.
 */
package com.zalnoren.mbs.impl.services.upnp.parser;

public class ArgumentProp {
        public String argumentName = null;
        /** in or out */
        public String direction = null;
        public String relatedSSVName = null;
        public boolean isRetval = false;
}
