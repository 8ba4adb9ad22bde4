/*
 * Holds one process-wide XML parser, created lazily and replaceable, and builds HTTP URLs from a
 * host, port and path. Both parser accessors synchronize on the class, so a set and a lazy first
 * get cannot interleave.
 */
package com.samsung.android.allshare.stack.upnp.upnp;

import com.samsung.android.allshare.stack.upnp.xml.Parser;
import com.samsung.android.allshare.stack.upnp.xml.parser.DoaXMLParser;

/**
 * Stack-wide settings: the XML parser every description, SCPD and SOAP body goes through, and URL
 * building.
 */
public class UPnP {
    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * Shared by every caller; setting it to null makes the next get create the pull parser again.
     */
    private static Parser sXMLParser = null;

    public static synchronized void setXMLParser(Parser parser) {
        sXMLParser = parser;
    }

    /**
     * Falls back to the pull parser when none was set.
     */
    public static synchronized Parser getXMLParser() {
        if (sXMLParser == null) {
            sXMLParser = new DoaXMLParser();
        }
        return sXMLParser;
    }

    /**
     * "http://host:port/uri"; an IPv6 host is put in brackets without its scope, and a missing
     * leading '/' of the uri is added.
     */
    public static String getHostURL(String host, int port, String uri) {
        String hostStr = host;
        if (hostStr.indexOf(':') >= 0) {
            int scope = hostStr.indexOf('%');
            if (scope >= 0) {
                hostStr = hostStr.substring(0, scope);
            }
            hostStr = "[" + hostStr + "]";
        }
        if (uri == null) {
            uri = "";
        }
        if (!uri.startsWith("/")) {
            uri = "/" + uri;
        }
        return "http://" + hostStr + ":" + port + uri;
    }
}
