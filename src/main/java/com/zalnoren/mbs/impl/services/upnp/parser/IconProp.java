package com.zalnoren.mbs.impl.services.upnp.parser;

public class IconProp {
        /** the mime type */
        public String type = null;
        public int width = -1;
        public int height = -1;
        public int depth = -1;
        /** the URL as it stands in the description */
        public String rawUrl = null;
        /** the resolved URL */
        public String url = null;
}
