/*
 * Builds and reads GENA event NOTIFY messages. On the device side, setRequest fills the method,
 * path, host, the NT/NTS/SID/SEQ headers and an e:propertyset body from a Subscriber and its
 * properties; post then sends to the subscriber's delivery URL. On the control point side, the
 * copy constructor wraps a received request, and the getters read SID, SEQ, NT, NTS and the
 * properties back out of it. setRequest must run before post, which uses the URL only to choose
 * where to send.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import com.samsung.android.allshare.stack.upnp.http.HTTPRequest;
import com.samsung.android.allshare.stack.upnp.upnp.UPnP;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.InputStream;
import java.net.URL;

/**
 * A GENA event NOTIFY: built and sent by the device to a subscriber, or received by a control point.
 */
public class NotifyRequest extends HTTPRequest {
    private static final String TAG = "NotifyRequest";
    public static final String NT_EVENT = "upnp:event";
    public static final String NTS_PROPCHANGE = "upnp:propchange";

    public NotifyRequest() {
    }

    public NotifyRequest(HTTPRequest httpReq) {
        set(httpReq);
    }

    /********** device side **********/

    /**
     * NOTIFY to the subscriber's delivery path with its SID, its current SEQ and a propertyset of
     * the properties.
     */
    public void setRequest(Subscriber sub, PropertyList props) {
        URL url = sub.getDeliveryURLObject();
        setMethod("NOTIFY");
        // The request line carries only the path and query of the delivery URL; an unparsable or
        // empty one falls back to "/".
        String path = (url != null) ? url.getFile() : "/";
        setURI(path.length() > 0 ? path : "/");
        if (url != null) {
            setHost(url.getHost(), url.getPort() > 0 ? url.getPort() : 80);
        }
        setContentType("text/xml; charset=\"utf-8\"");
        setHeader("NT", NT_EVENT);
        setHeader("NTS", NTS_PROPCHANGE);
        setHeader("SID", sub.getSID());
        // This method only reads the subscriber's count, so the count has to be advanced elsewhere
        // for the next event to carry a new SEQ.
        setHeader("SEQ", Long.toString(sub.getNotifyCount()));

        Node propSetNode = new Node("e:propertyset");
        propSetNode.setAttribute("xmlns:e", "urn:schemas-upnp-org:event-1-0");
        // Each property gets its own e:property wrapper, with the variable's name as the element
        // name and its value as the text.
        for (Property prop : props) {
            Node propNode = new Node("e:property");
            Node varNode = new Node(prop.getName());
            varNode.setValue(prop.getValue());
            propNode.addNode(varNode);
            propSetNode.addNode(propNode);
        }
        setContent(UPnP.XML_DECLARATION + "\n" + propSetNode.toString());
    }

    /**
     * Sends to the subscriber's delivery URL; true for a 2xx answer.
     */
    public boolean post(Subscriber sub) {
        URL url = sub.getDeliveryURLObject();
        if (url == null) {
            return false;
        }
        // A non-2xx status and an unparsable delivery URL both give false, and the caller cannot
        // tell them apart.
        return post(url.getHost(), url.getPort() > 0 ? url.getPort() : 80).isSuccessful();
    }

    /********** control point side **********/

    public String getSID() {
        return getHeaderValue("SID").trim();
    }

    /**
     * 0 when SEQ is missing or no number.
     */
    public long getSEQ() {
        try {
            // "SEQ: 7" gives 7 and "SEQ: x" gives 0; 0 is also the first event's SEQ, so the two
            // cases look alike.
            return Long.parseLong(getHeaderValue("SEQ").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean hasNT() {
        // Only checks that NT is present and not blank, not that it equals upnp:event.
        return getHeaderValue("NT").trim().length() > 0;
    }

    public boolean isValidNTS() {
        // The match is exact and case-sensitive after trimming.
        return NTS_PROPCHANGE.equals(getHeaderValue("NTS").trim());
    }

    /**
     * The variables of the propertyset, each e:property's child as name and value.
     */
    public PropertyList getPropertyList() {
        PropertyList props = new PropertyList();
        Node propSetNode = null;
        InputStream in = getContent();
        if (in != null) {
            try {
                // The content is parsed on each call; a parse failure is logged and gives an empty
                // list.
                propSetNode = UPnP.getXMLParser().parse(in);
            } catch (ParserException e) {
                DLog.w(TAG, "getPropertyList", "propertyset parse failed", e);
            }
        }
        if (propSetNode == null) {
            return props;
        }
        int nProps = propSetNode.getNNodes();
        for (int n = 0; n < nProps; n++) {
            Node propNode = propSetNode.getNode(n);
            // Children are matched by name suffix, so both "e:property" and "property" count; a
            // property with no child is skipped.
            if (!propNode.getName().endsWith("property") || propNode.getNNodes() == 0) {
                continue;
            }
            // Only the first child of each property is read, and its name keeps any prefix.
            Node varNode = propNode.getNode(0);
            Property prop = new Property();
            prop.setName(varNode.getName());
            prop.setValue(varNode.getValue());
            props.add(prop);
        }
        return props;
    }
}
