package com.zalnoren.mbs.impl.services.upnp.parser;

public class ActionProp {
        private static final ArgumentProp[] EMPTY_ARRAY_ARG_PROP = new ArgumentProp[0];

        public String name = null;
        /** an action without argumentList has no arguments */
        public ArgumentProp[] arguments = EMPTY_ARRAY_ARG_PROP;
}
