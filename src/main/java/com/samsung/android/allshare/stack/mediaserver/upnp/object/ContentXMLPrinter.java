/*
 * Renders one or more content objects as a UTF-8 DIDL-Lite XML document, then swaps address
 * placeholders in the text for a concrete host and port. Both public print overloads fill a fresh
 * private DIDLLite with the objects and call its toString. toString drives output, which writes
 * the XML declaration, the root element with its namespace attributes, and one element per object.
 * The text then goes to replaceWildcard. Nothing is shared between calls, so each print builds its
 * own list and writer.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.upnp.xml.XML;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContentXMLPrinter {

    private ContentXMLPrinter() {
    }

    /**
     * Wraps the single object in a one-element list; the port arguments only matter if the
     * generated XML contains the placeholders replaced in replaceWildcard.
     */
    public static String print(ObjectProperty content, InetAddress address, int hiddenMSPort,
            int hiddenMiniHttpServerPort) {
        DIDLLite didlLite = new DIDLLite();
        didlLite.mContentList.add(content);
        String result = didlLite.toString();
        return replaceWildcard(result, address, hiddenMSPort, hiddenMiniHttpServerPort);
    }

    /**
     * Objects are written in the collection's iteration order; an empty collection still yields
     * the declaration and an empty root element.
     */
    public static String print(Collection<ObjectProperty> contents, InetAddress address,
            int hiddenMSPort, int hiddenMiniHttpServerPort) {
        DIDLLite didlLite = new DIDLLite();
        didlLite.mContentList.addAll(contents);
        String result = didlLite.toString();
        return replaceWildcard(result, address, hiddenMSPort, hiddenMiniHttpServerPort);
    }

    /**
     * Holds the objects to print; the outer print methods fill mContentList directly before
     * calling toString.
     */
    private static class DIDLLite {
        private final String mTag = this.getClass().getSimpleName();
        private static final String NAME = "DIDL-Lite";
        private static final String XMLNS = "xmlns";
        private static final String XMLNS_URL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
        private static final String XMLNS_DC = "xmlns:dc";
        private static final String XMLNS_DC_URL = "http://purl.org/dc/elements/1.1/";
        private static final String XMLNS_UPNP = "xmlns:upnp";
        private static final String XMLNS_UPNP_URL = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        private static final String XMLNS_DLNA = "xmlns:dlna";
        private static final String XMLNS_DLNA_URL = "urn:schemas-dlna-org:metadata-1-0/";
        private static final String XMLNS_SEC = "xmlns:sec";
        private static final String XMLNS_SEC_URL = "http://www.sec.co.kr/";

        private ArrayList<ObjectProperty> mContentList = new ArrayList<ObjectProperty>();

        public DIDLLite() {
        }

        /**
         * Writes into an in-memory buffer through a UTF-8 writer and decodes it with the same
         * charset. The flush and close must come before reading the buffer, or buffered characters
         * would be missing. An encoding or close failure is logged and yields an empty string
         * instead of partial XML.
         */
        public String toString() {
            String s = null;

            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(bao, "UTF-8");
                PrintWriter pr = new PrintWriter(writer);
                output(pr);
                pr.flush();
                pr.close();
                try {
                    writer.close();
                } catch (IOException e) {
                    DLog.w(mTag, "toString", "IOException", e);
                    return "";
                }
                s = bao.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                DLog.w(mTag, "toString", "UnsupportedEncodingException", e);

                return "";
            }

            return s;
        }

        /**
         * Children of the root are written at indent level 1, so a container with properties has
         * its tag preceded by one tab and its properties by two.
         */
        private void output(PrintWriter ps) {
            ps.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

            DIDLLiteNode didlNode = new DIDLLiteNode();

            String name = didlNode.getName();

            ps.print("<" + name);
            didlNode.outputAttributes(ps);
            ps.println('>');

            Iterator<ObjectProperty> it = mContentList.iterator();
            while (it.hasNext()) {
                ObjectProperty object = it.next();
                output(ps, object, 1);
            }

            ps.println("</" + name + ">");

        }

        /* hidden properties are not written */
        private void output(PrintWriter ps, ObjectProperty object, int indentLevel) {
            // An object without properties is written as a single element holding its escaped
            // value, with no indent. Otherwise each non-IHidden property becomes a child line one
            // level deeper, and carries attributes only when it has some. Values and attribute
            // values go through XML.escapeXMLChars; names are written as they are.
            String indentString = getIndentLevelString(indentLevel);

            String name = object.getName();
            String value = object.getValue();

            String escapeValue = XML.escapeXMLChars(value);

            if (object.hasProperties() == false) {
                ps.print("<" + name);
                outputPropertyAttributes(ps, object);
                ps.println(">" + escapeValue + "</" + name + ">");
            } else {
                ps.print(indentString + "<" + name);
                outputPropertyAttributes(ps, object);
                ps.println('>');

                Collection<Property> propertyList = object.getPropertyList();
                Iterator<Property> it = propertyList.iterator();
                while (it.hasNext()) {
                    Property prop = it.next();

                    String propIndentString = getIndentLevelString(indentLevel + 1);

                    if (prop instanceof IHidden) {
                        continue;
                    } else {
                        String propName = prop.getName();
                        String propValue = prop.getValue();
                        String escapePropValue = XML.escapeXMLChars(propValue);
                        if (prop.hasAttributes()) {
                            ps.print(propIndentString + "<" + propName);
                            outputPropertyAttributes(ps, prop);
                            ps.println(">" + escapePropValue + "</" + propName + ">");
                        } else {
                            ps.println(propIndentString + "<" + propName + ">" + escapePropValue
                                    + "</" + propName + ">");
                        }
                    }
                }

                ps.println(indentString + "</" + name + ">");
            }
        }

        /**
         * Writes each attribute as a leading space, the key, and the escaped value in double
         * quotes, in the order the attribute set iterates.
         */
        private void outputPropertyAttributes(PrintWriter ps, Property prop) {
            Set<Map.Entry<String, String>> attrs = prop.getAttributes();
            Iterator<Map.Entry<String, String>> attrIt = attrs.iterator();

            while (attrIt.hasNext()) {
                Map.Entry<String, String> attr = attrIt.next();
                String escapeValue = XML.escapeXMLChars(attr.getValue());
                ps.print(" " + attr.getKey() + "=\"" + escapeValue + "\"");
            }
        }

        /**
         * Builds a string of nIndentLevel tab characters, e.g. 2 gives two tabs and 0 an empty
         * string.
         */
        private String getIndentLevelString(int nIndentLevel) {
            char[] indentString = new char[nIndentLevel];
            for (int n = 0; n < nIndentLevel; n++) {
                indentString[n] = '\t';
            }
            return new String(indentString);
        }

        /**
         * Property used only to carry the root element's name and its namespace declarations; it
         * has an empty value and is never added to the content list.
         */
        private static class DIDLLiteNode extends Property {

            public DIDLLiteNode() {
                super(NAME, "");
                setAttribute(XMLNS, XMLNS_URL);
                setAttribute(XMLNS_DC, XMLNS_DC_URL);
                setAttribute(XMLNS_UPNP, XMLNS_UPNP_URL);
                setAttribute(XMLNS_DLNA, XMLNS_DLNA_URL);

                setAttribute(XMLNS_SEC, XMLNS_SEC_URL);
            }

            /**
             * Same format as outputPropertyAttributes, used so the root tag's namespace attributes
             * are printed right after its name.
             */
            private void outputAttributes(PrintWriter ps) {
                Set<Map.Entry<String, String>> attrs = getAttributes();
                Iterator<Map.Entry<String, String>> attrIt = attrs.iterator();

                while (attrIt.hasNext()) {
                    Map.Entry<String, String> attr = attrIt.next();
                    String escapeValue = XML.escapeXMLChars(attr.getValue());
                    ps.print(" " + attr.getKey() + "=\"" + escapeValue + "\"");
                }
            }

        }
    }

    /**
     * Returns the string unchanged when address is null or NetworkUtils.getBoundInetAddress gives
     * null. Otherwise every occurrence of each placeholder becomes the bound address's host text,
     * a colon and the matching port, e.g. port 9000 yields host:9000.
     */
    private static String replaceWildcard(String string, InetAddress address, int hiddenMSPort,
            int hiddenMiniHttpServerPort) {

        InetAddress addr = null;

        if (address != null) {
            addr = NetworkUtils.getBoundInetAddress(address);
        }

        if (addr != null) {
            String replaceMSAddr = "$X@Z@Z@X:$Y@Z@Z@Y"; // media server address placeholder
            String replaceMH = "$X@Z@Z@X:$W@Z@Z@W"; // streaming server address placeholder

            // The two placeholders share their first half, so each full token is replaced on its
            // own to pick the right port.
            string = string.replace(replaceMSAddr, addr.getHostAddress() + ":"
                    + String.valueOf(hiddenMSPort));
            string = string.replace(replaceMH, addr.getHostAddress() + ":"
                    + String.valueOf(hiddenMiniHttpServerPort));
        }
        return string;
    }
}
