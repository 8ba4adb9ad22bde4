/*
 * Wraps a received HTTP request as a SOAP control call. It parses the content into an envelope
 * once, then finds Body and its first child by local name, so any namespace prefix matches.
 * getEnvelopeNode caches the result, including a failed parse, and the Body and action lookups
 * build on it.
 */
package com.samsung.android.allshare.stack.upnp.upnp.control;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.upnp.UPnP;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.InputStream;

/**
 * A received SOAP control request; answers go back on its connection. The envelope is parsed on
 * first use.
 */
public class ControlRequest extends HTTPRequest {
    private static final String TAG = "ControlRequest";

    private Node mEnvelopeNode = null;
    /**
     * Set even when parsing fails, so a bad body stays null instead of being parsed again on every
     * call.
     */
    private boolean mIsParsed = false;

    public ControlRequest(HTTPRequest httpReq) {
        set(httpReq);
    }

    /**
     * The element name without its namespace prefix, as "Browse" for "u:Browse".
     */
    static String getLocalName(Node node) {
        String name = node.getName();
        int colon = name.indexOf(':');
        // Only the first colon splits, and a name with no colon is returned whole.
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Returns the first child whose local name matches, so "s:Body" and "SOAP-ENV:Body" both match
     * "Body". A null node gives null, so a missing envelope passes straight through to the
     * callers.
     */
    static Node getChildByLocalName(Node node, String localName) {
        if (node == null) {
            return null;
        }
        int nNodes = node.getNNodes();
        for (int n = 0; n < nNodes; n++) {
            Node child = node.getNode(n);
            if (localName.equals(getLocalName(child))) {
                return child;
            }
        }
        return null;
    }

    /**
     * The s:Envelope node, or null when the content is no XML.
     */
    public Node getEnvelopeNode() {
        if (!mIsParsed) {
            mIsParsed = true;
            InputStream in = getContent();
            if (in != null) {
                try {
                    // A parse failure is logged and leaves the envelope null, so getBodyNode and
                    // getBodyChildNode also give null.
                    mEnvelopeNode = UPnP.getXMLParser().parse(in);
                } catch (ParserException e) {
                    DLog.w(TAG, "getEnvelopeNode", "SOAP body parse failed", e);
                }
            }
        }
        return mEnvelopeNode;
    }

    public Node getBodyNode() {
        return getChildByLocalName(getEnvelopeNode(), "Body");
    }

    /**
     * The first element inside the body: the action.
     */
    protected Node getBodyChildNode() {
        Node bodyNode = getBodyNode();
        // Only the first child is taken; any further body elements are ignored.
        return (bodyNode != null && bodyNode.getNNodes() > 0) ? bodyNode.getNode(0) : null;
    }
}
