/*
 * Builds a Node tree from XML in one pass over pull-parser events. Each start tag creates a Node
 * with its attributes and attaches it under the current node. An end tag steps back to the parent,
 * and text is given to the current node. The first start tag becomes the returned root, and string
 * input is turned into a byte stream and sent down the same path.
 */
package com.samsung.android.allshare.stack.upnp.xml.parser;

import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.Parser;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DoaXMLParser extends Parser {

    @Override
    public Node parse(InputStream inStream) throws ParserException {
        Node rootNode = null;
        Node currNode = null;
        InputStreamReader isr = null;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();

            // No encoding is given, so the reader decodes with the platform default charset;
            // closing it in finally also closes inStream.
            isr = new InputStreamReader(inStream); 
            parser.setInput(isr);

            int parserEvent = parser.getEventType();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                Node node;
                String value;
                String name;
                switch (parserEvent) {
                // currNode tracks the innermost open element, so each new node must become current
                // before later events, or children would nest under the wrong parent.
                case XmlPullParser.START_TAG:
                    node = new Node();
                    name = parser.getName();
                    node.setName(name);

                    int len = parser.getAttributeCount();
                    for (int i = 0; i < len; i++) {
                        name = parser.getAttributeName(i);
                        value = parser.getAttributeValue(i);
                        node.setAttribute(name, value);
                    }
                    if (currNode != null)
                        currNode.addNode(node);
                    currNode = node;
                    if (rootNode == null)
                        rootNode = currNode;
                    break;
                // Moving to the parent keeps currNode matched to open tags, so a sibling that
                // follows attaches beside this node, not inside it.
                case XmlPullParser.END_TAG:
                    if (currNode != null)
                        currNode = currNode.getParentNode();
                    break;
                // Text between tags, including whitespace, goes to whichever node is current when
                // the event arrives.
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    if (currNode != null)
                        currNode.setValue(value);
                    break;
                }
                parserEvent = parser.next();
            }
        } catch (Exception e) {
            // Any failure, including malformed XML reported by the pull parser, surfaces as
            // ParserException with the cause kept.
            throw new ParserException(e);
        } finally {
            try {
                if (isr != null)
                    isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rootNode;
    }

    @Override
    public Node parse(String info) throws ParserException {
        // Encodes with the default charset, the same one the reader above decodes with.
        ByteArrayInputStream is = new ByteArrayInputStream(info.getBytes());
        return this.parse(is);
    }
}
